/*
 * Data holder for one poll from the remote polls model. It carries an id, a localized title and
 * description, a list of choice options, up to three button options (ok, no, neutral), a
 * cancelable flag, a regex that limits which app packages see the poll, and a lapse between asks.
 * PollsManager reads these through the getters; none of the values are validated here.
 */
package com.meltetro.commons.polls;

import java.util.ArrayList;
import java.util.List;

public class Poll {

	private boolean cancelable;
	private String appsRegex;
	private String lapse;
	private String id;
	private List<PollOption> options = new ArrayList<>();
	private Translatable title;
	private Translatable description;
	private PollOption okOption;
	private PollOption noOption;
	private PollOption neutralOption;

	public String getAppsRegex() {
		return appsRegex;
	}

	public Translatable getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getLapse() {
		return lapse;
	}

	/**
	 * Parses lapse as a base-10 integer, so a null or non-numeric lapse throws
	 * NumberFormatException. PollsManager treats the result as days.
	 */
	public int getLapseInt() {
		return Integer.valueOf(lapse);
	}

	public PollOption getNeutralOption() {
		return neutralOption;
	}

	public PollOption getNoOption() {
		return noOption;
	}

	public PollOption getOkOption() {
		return okOption;
	}

	public List<PollOption> getOptions() {
		return options;
	}

	/**
	 * Builds a new list with one label per option, in the same order as getOptions, so a list
	 * position chosen by the user indexes straight back into options.
	 */
	public List<String> getOptionsTitles(String lang) {
		List<String> out = new ArrayList<>();
		for (PollOption option : options) {
			out.add(option.getText(lang));
		}
		return out;
	}

	public Translatable getTitle() {
		return title;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setAppsRegex(String appsRegex) {
		this.appsRegex = appsRegex;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void setDescription(Translatable description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLapse(String lapse) {
		this.lapse = lapse;
	}

	public void setNeutralOption(PollOption neutralOption) {
		this.neutralOption = neutralOption;
	}

	public void setNoOption(PollOption noOption) {
		this.noOption = noOption;
	}

	public void setOkOption(PollOption okOption) {
		this.okOption = okOption;
	}

	public void setOptions(List<PollOption> options) {
		this.options = options;
	}

	public void setTitle(Translatable title) {
		this.title = title;
	}
	
}

/*
 * Supplies the chat feature with its context for one astrological chart: title, chat key, display
 * names, credit data and the chat list. setChartSpec installs a shared instance through
 * ChatContext, or points the existing one at a new chart, so the shared instance reads whichever
 * chart was set last. requestChats starts a repository sync. Its result flows through fetchChats
 * into onChatsChanged and updateChats, which write tips and chats into ChatStore, and the caller
 * then receives everything held in the store. The naming methods build labels from the chart's one
 * or two birth records, and swap them for return charts when compare mode is off.
 */
package app.chat;

import android.content.Context;

import app.chart.ChartUtils;
import app.core.AppEnv;
import app.diagram.AstroResourcesManager;
import app.diagram.PurchasedProductsManager;
import app.diagram.ReportElement;

import astro.model.Chart;
import astro.model.Numerology;

import com.lorvezo.model.BirthInfo;
import com.meltetro.astronobel.ChartActivity;
import com.meltetro.commons.chat.model.Chat;

import sync.ChatRepository;

import base.ChatContext;

import store.ChatStore;

import java.util.ArrayList;
import java.util.List;

public class AstroChatContext extends ChatContext {

  /**
   * Shared listener that writes both lists into ChatStore through updateChats; fetchChats calls it
   * directly rather than registering it anywhere.
   */
  public static final ChatRepository.ChatsChangedListener onChatsChanged = (chats, dailyTips) -> updateChats(chats, dailyTips);

  public static final Object instanceLock = new Object();

  public Chart chartSpec;

  public AstroChatContext(Chart chartSpec) {
    this.chartSpec = chartSpec;
  }

  /**
   * Checks once without the lock, then again under instanceLock, so two threads arriving together
   * cannot both create and install an instance; once one exists, only its chartSpec is replaced.
   */
  public static void setChartSpec(Context context, Chart chartSpec) {

    AstroChatContext astroChatContext = (AstroChatContext) ChatContext.getInstance();

    if (astroChatContext == null) {
      synchronized (instanceLock) {
        astroChatContext = (AstroChatContext) ChatContext.getInstance();
        if (astroChatContext == null) {
          ChatContext.setInstance(new AstroChatContext(chartSpec));
        } else {
          astroChatContext.chartSpec =  chartSpec;
        }
      }
    } else {
      astroChatContext.chartSpec =  chartSpec;
    }
  }

  /**
   * Daily tips are stored before chats, and every element is cast to Chat, so a list holding
   * anything else fails with ClassCastException.
   */
  public static void updateChats(List chats, List dailyTips) {
    for (Object daily : dailyTips) {
      ChatStore.putChat((Chat) daily, false);
    }
    for (Object chat : chats) {
      ChatStore.putChat((Chat) chat, false);
    }
  }

  /**
   * The callback gets a new list copied from every value in ChatStore after the store update, not
   * only the chats delivered by this sync.
   */
  public static void fetchChats(final ChatContext.ChatResultCallback callback, List chats,
                                 List dailyTips) {
    onChatsChanged.onChatsReady(chats, dailyTips);
    callback.onResult(new ArrayList<>(ChatStore.getChatMap().values()));
  }

  @Override
  public String getTitle() {
    // Joins the chat label, the "chat_context" resource formatted with the chart type's title, and
    // the chart description, e.g. label + " " + formatted text + ": " + description.
    return Numerology.getChatText() + " "
        + String.format(AppEnv.getInstance().getStringResource("chat_context"),
            ChartUtils.getChartTitle(chartSpec.getType())) + ": "
        + ReportElement.chartDescription(chartSpec);
  }

  @Override
  public int getChatCredits() {
    return PurchasedProductsManager.getChatCredits();
  }

  @Override
  public String getChatKey() {
    // Without a chart there is no key, and the rest of the method is skipped.
    if (chartSpec == null) {
      return null;
    }
    // The subject is the second person when the chart has one, otherwise the chart's own owner.
    BirthInfo subject = null;
    if (chartSpec.getOtherBirthInfo() == null) {
      subject = chartSpec.getBirthInfo();
    } else {
      subject = chartSpec.getOtherBirthInfo();
    }
    // Only moon and solar returns outside compare mode reverse the order in which the two people
    // are passed to chartSubtitle.
    boolean isReturnDefault = !AstroResourcesManager.getSettings().isCompareMode() && (chartSpec.getType() == Chart.ChartType.MOON_RETURN || chartSpec.getType() == Chart.ChartType.SOLAR_RETURN);
    BirthInfo person = chartSpec.getBirthInfo();
    BirthInfo birthInfo = isReturnDefault ? subject : person;
    BirthInfo otherBirthInfo = isReturnDefault ? person : subject;
    String refreshKey = ChartActivity.chartSubtitle(chartSpec.getType(), birthInfo, otherBirthInfo);
    // For a SYNASTRY chart with owner A and other B this gives "SYNASTRY-B", then "SYNASTRY-B-A",
    // plus " - " and the subtitle when chartSubtitle returns non-null.
    String chatKeyPrefix = chartSpec.getType().name() + "-" + subject.getName();
    return (chartSpec.getOtherBirthInfo() != null ?
        chatKeyPrefix + "-" + chartSpec.getBirthInfo().getName()
        : chatKeyPrefix) + (refreshKey != null ? " - " + refreshKey : "");
  }

  @Override
  public String getCreditKey() {
    // Yields "chat_credit_pro" for premium users and "chat_credit" otherwise.
    return "chat_credit" + (ChartUtils.isPremium() ? "_pro" : "");
  }

  @Override
  public String getLabel() {
    return Numerology.getEncodedCgk();
  }

  /**
   * The second label starts as the other person's name, or the chart title when there is none. For
   * synastry and composite charts with A and B the primary becomes "A/B" and the secondary the
   * chart title. Return charts outside compare mode get the secondary label here instead.
   */
  @Override
  public String getPrimaryName() {
    String secondaryName = null;
    String primaryName = null;
    if (chartSpec.getOtherBirthInfo() == null) {
      secondaryName = ChartUtils.getChartTitle(chartSpec.getType());
    } else {
      secondaryName = chartSpec.getOtherBirthInfo().getName();
    }
    primaryName = chartSpec.getBirthInfo().getName();
    if (Chart.ChartType.SYNASTRY.equals(chartSpec.getType()) || Chart.ChartType.COMPOSITE_CHART.equals(chartSpec.getType())) {
      primaryName = primaryName + "/" + secondaryName;
      secondaryName = ChartUtils.getChartTitle(chartSpec.getType());
    }
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
    boolean isReturnDefault = chartSpec.getType().isReturnChart && !settings.isCompareMode();
    return isReturnDefault ? secondaryName : primaryName;
  }

  /**
   * Mirrors getPrimaryName with the final choice reversed, so the two methods always return the
   * two different labels.
   */
  @Override
  public String getSecondaryName() {
    String secondaryName = null;
    String primaryName = null;
    if (chartSpec.getOtherBirthInfo() == null) {
      secondaryName = ChartUtils.getChartTitle(chartSpec.getType());
    } else {
      // Life events, eclipse influences and transits-by-planet charts show the transits chart
      // title instead of the second person's name.
      secondaryName =
          (chartSpec.getType() == Chart.ChartType.LIFE_EVENTS
              || chartSpec.getType() == Chart.ChartType.ECLIPSES_INFLUENCES
              || chartSpec.getType() == Chart.ChartType.TRANSITS_BY_PLANET) ?
              ChartUtils.getChartTitle(Chart.ChartType.TRANSITS)
              : chartSpec.getOtherBirthInfo().getName();
    }
    primaryName = chartSpec.getBirthInfo().getName();
    if (Chart.ChartType.SYNASTRY.equals(chartSpec.getType()) || Chart.ChartType.COMPOSITE_CHART.equals(chartSpec.getType())) {
      primaryName = primaryName + "/" + secondaryName;
      secondaryName = ChartUtils.getChartTitle(chartSpec.getType());
    }
    AstroResourcesManager.AstroSettings settings = AstroResourcesManager.getSettings();
    boolean isReturnDefault = chartSpec.getType().isReturnChart && !settings.isCompareMode();
    return isReturnDefault ? primaryName : secondaryName;
  }

  @Override
  public int getLimit() {
    return 10;
  }

  @Override
  public float getTextScale() {
    return AstroResourcesManager.getSettings().getZoomLevel();
  }

  @Override
  public boolean hasCredits() {
    // Depends on the number of charts held by AstroResourcesManager, not on the credit count from
    // getChatCredits.
    return AstroResourcesManager.countCharts() > 0;
  }

  @Override
  public void saveState(int chatCredits, long firstDailyTipMarker) {
    PurchasedProductsManager.setChatCredits(chatCredits, firstDailyTipMarker);
  }

  @Override
  public void deleteChat(Chat chat, ChatResultCallback callback) {
    ChatRepository.startSync(null);
  }

  @Override
  public void requestChats(final ChatResultCallback callback) {
    // The callback runs only when the sync reports back, after fetchChats has stored the results.
    ChatRepository.startSync((chats, dailyTips) -> fetchChats(callback, chats, dailyTips));
  }
}

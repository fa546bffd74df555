package com.meltetro.commons.polls;

import java.util.ArrayList;
import java.util.List;

/**
 * The polls of the remote polls model, in the order they are offered.
 */
public class PollsModel {
    private List<Poll> polls = new ArrayList<>();

    public List<Poll> getPolls() {
        return polls;
    }

    /**
     * First poll with this id, or null when none; ids are compared with equals.
     */
    public Poll getPoll(String id) {
        for (Poll poll : polls) {
            if (poll.getId().equals(id)) {
                return poll;
            }
        }
        return null;
    }
}

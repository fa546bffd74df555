/*
 * Checks the chat about the chart: asking a question, paying for it in credits, exporting the chat
 * to PDF, the buy dialog when credits run out, and hidden commands with chats kept per chart.
 * setUp starts a StandInServer, opens the main screen for one person and taps the chat button. The
 * helper ask types a question, sends it and waits while ChatContext is locked, then idles the UI.
 * Replies come from that server and repeat the question, the request's message count and its first
 * message.
 */
package com.meltetro.commons.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.meltetro.astronobel.ChartActivity;
import com.meltetro.astronobel.R;
import com.meltetro.commons.chat.model.Chat;
import com.meltetro.commons.chat.model.ChatMessage;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import com.lowagie.text.pdf.PdfReader;

import app.diagram.AstroResourcesManager;
import app.diagram.PdfExportTest;
import base.ChatContext;
import server.StandInServer;
import store.ChatStore;
import testing.Screens;
import testing.ShadowPlaces;

/** The chat about the chart, as the main screen's chat button shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaces.class)
public class ChatTest {
    private StandInServer server;
    private ChartActivity chart;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT, new File("src/main/assets"));
        chart = Screens.chartWithPerson("Ana Lopez");
        chart.findViewById(R.id.chat_button).performClick();
        Screens.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void ask(String question) throws InterruptedException {
        ((EditText) chart.findViewById(R.id.message_input)).setText(question);
        chart.findViewById(R.id.send_button).performClick();
        // Polls up to 100 times at 50 ms, about five seconds, for the lock to clear, because the
        // reply arrives asynchronously. It carries on even if the lock is still held.
        for (int i = 0; i < 100 && ChatContext.getInstance().isLocked(); i++) {
            Thread.sleep(50);
        }
        Screens.idle();
    }

    static List<ChatMessage> messages() {
        return ChatContext.getInstance().getChat().getMessages();
    }

    @Test
    public void aQuestionGetsTheReplyForOneCreditAndAFailureRefundsIt() throws Exception {
        assertEquals(View.VISIBLE, chart.findViewById(R.id.chat_list).getVisibility());
        String prompt = ChatContext.getInstance().getTitle();
        assertTrue(prompt, prompt.startsWith("You are an astrologer. Answer questions about this chart: about this Natal chart: "));
        // the first run's credits: a third of a purchase
        assertEquals(3, ChatContext.getInstance().getChatCredits());

        ask("What does my Moon say?");
        // The chat now holds three messages: the prompt, the question and the reply.
        assertEquals(3, messages().size());
        assertEquals(prompt, messages().get(0).message);
        assertEquals("What does my Moon say?", messages().get(1).message);
        // the stand-in saw the prompt and the question, not the typing row
        assertEquals("You asked: What does my Moon say? (2 messages, the first: " + prompt + ")", messages().get(2).message);
        // The answered question spent one credit, taking the count from 3 to 2.
        assertEquals(2, ChatContext.getInstance().getChatCredits());
        // the chat's PDF holds the question
        chart.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        Screens.idle();
        // The PDF is written to the settings' working directory under the activity's export file
        // name.
        File pdf = new File(AstroResourcesManager.getSettings().getWorkingDir(), chart.getExportFileName());
        assertTrue(PdfExportTest.text(new PdfReader(pdf.getPath())).contains("What does my Moon say?"));

        // With the server stopped the next request fails, and the credit taken for it is given
        // back, so the count stays at 2 and the last message is marked as an error.
        server.stop();
        ask("And my Sun?");
        assertEquals(2, ChatContext.getInstance().getChatCredits());
        assertTrue(messages().get(messages().size() - 1).error);
    }

    @Test
    public void withoutCreditsTheBuyDialogRunsTheUnpaidStore() throws Exception {
        // Stores a state with no credits left before the question is asked.
        ChatContext.getInstance().saveState(0, 0);
        ask("Anything?");
        assertNotNull(Screens.dialogWith("No chat credits left"));
        // button1 is the dialog's positive button, and here it opens the store.
        Screens.dialogWith("No chat credits left").findViewById(android.R.id.button1).performClick();
        Screens.idle();
        // the store offers the credits; nothing is bought
        assertNotNull(Screens.dialogWith("Buy"));
        assertEquals(0, ChatContext.getInstance().getChatCredits());
        // The refused question never joins the chat, so the message list stays empty.
        assertEquals(0, messages().size());
    }

    @Test
    public void hiddenCommandsAndChatsKeptPerChartAcrossARestart() throws Exception {
        // The hidden command "enable enable" reveals the prompt input.
        ask("enable enable");
        assertEquals(View.VISIBLE, chart.findViewById(R.id.prompt_input).getVisibility());

        ask("First question");
        // the stored chat's edited prompt is the next request's first message
        ((EditText) chart.findViewById(R.id.prompt_input)).setText("Answer in one line.");
        ask("clear clear");
        // The command "clear clear" leaves only one message, the prompt.
        assertEquals(1, messages().size());
        ask("Second question");
        String key = ChatContext.getInstance().getChatKey();

        // Initializing ChatStore again reads the chats back as they would be after a restart,
        // keyed by the chat key of the chart.
        ChatStore.init(RuntimeEnvironment.getApplication());
        Chat stored = ChatStore.getChatMap().get(key);
        assertEquals(3, stored.getMessages().size());
        assertEquals("Second question", stored.getMessages().get(1).message);
        // The reply names the edited prompt as the request's first message, so the edit reached
        // the next request.
        assertEquals("You asked: Second question (2 messages, the first: Answer in one line.)", stored.getMessages().get(2).message);
        assertNotNull(stored.getMessages().get(2).hour);
    }
}

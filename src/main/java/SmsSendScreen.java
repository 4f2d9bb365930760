/*
 * Runs a short SMS-sending flow on top of a scripted view: a confirm prompt, a phone-number form,
 * then a sent or failure notice, before handing control back to the view. Handlers request a
 * transition by writing the phase field, and the next step() call draws that phase through
 * showPhase and then resets it to PHASE_NONE. The number form is shown as its own LCDUI Form while
 * the soft-key host is deactivated, and that form's command listener sends the text over a
 * MessageConnection. Leaving the flow sets exitTarget, which the next update() uses to restore the
 * view.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSendScreen implements Screen, CommandListener {
  private static final int PHASE_NONE = 0;
  private static final int PHASE_VIEW = 2;
  private static final int PHASE_CONFIRM = 3;
  private static final int PHASE_NUMBER_FORM = 4;
  private static final int PHASE_SENT = 5;
  private static final int PHASE_FAIL = 6;
  private GameMIDlet midlet;
  private ScriptedScreen view;
  private SoftKeyCanvas host;

  /**
   * Written into ScriptedScreen field 2 when the view is restored, then set back to 4.
   */
  public int returnMode = 4;
  private int phase;
  /**
   * Last phase drawn by showPhase, which step uses to decide where OK leads; the number form
   * returns before recording itself, so this keeps the phase shown before the form.
   */
  private int lastPhase;
  // phase entered when a BACK command is applied
  private int cancelPhase;
  // non-zero while the view still has to be restored to this target
  private int exitTarget = 0;
  private String phaseLabel = "";
  public String additionalText;
  private boolean sent;
  private boolean backPressed;
  private Command[] phaseCommands;
  private Command backCommand;
  private Command confirmCommand;
  private Form form;
  private TextField numberField;

  public final void init(GameMIDlet mm, ScriptedScreen v, SoftKeyCanvas h) {
    midlet = mm;
    view = v;
    host = h;
  }

  /**
   * Reports each successful send at most once, since the flag is cleared on the first true result.
   */
  public final boolean consumeSent() {
    if (sent) {
      sent = false;
      return true;
    }

    return false;
  }

  private void showPhase() {
    if (phaseCommands != null) {
      for (int i = 0; i < phaseCommands.length; i++) {
        host.removeSoftKey(phaseCommands[i]);
      }
    }

    phaseCommands = null;
    // Every phase backs out to the view unless the failure case below overrides this.
    cancelPhase = PHASE_VIEW;
    int titleId = 0;

    switch (phase) {
      case PHASE_VIEW:
        // The view phase builds no commands and uses title id 0; exitTarget makes the next
        // update() restore the view and makes paint skip the menu.
        exitTarget = 2;
        break;
      case PHASE_CONFIRM:
        titleId = 113;
        phaseLabel = ResourceLoader.getString(114);
        phaseCommands = new Command[] {new Command(ResourceLoader.getString(9), Command.OK, 1),
            new Command(ResourceLoader.getString(11), Command.BACK, 1)};
        break;
      case PHASE_NUMBER_FORM:
        // This path returns early, so no menu panel is set and lastPhase is left unchanged; the
        // field accepts up to 15 characters in phone-number mode.
        host.setActive(false);
        numberField = new TextField(ResourceLoader.getString(120), "", 15, TextField.PHONENUMBER);
        form = new Form(ResourceLoader.getString(121));
        form.append(numberField);
        form.append(additionalText);
        confirmCommand = new Command(ResourceLoader.getString(122), Command.SCREEN, 1);
        form.addCommand(confirmCommand);
        backCommand = new Command(ResourceLoader.getString(12), Command.BACK, 1);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
        return;
      case PHASE_SENT:
        titleId = 115;
        phaseLabel = ResourceLoader.getString(116);
        phaseCommands = new Command[] {new Command(ResourceLoader.getString(9), Command.OK, 1)};
        break;
      case PHASE_FAIL:
        titleId = 117;
        // The failure text is prefixed to any reason stored in phaseLabel, joined by the literal
        // text \n\n rather than newline characters; after a send exception phaseLabel is empty, so
        // only the prefix remains.
        phaseLabel = ResourceLoader.getString(118) + "\\n\\n" + phaseLabel;
        // Backing out of a failure reopens the number form so another number can be tried.
        cancelPhase = PHASE_NUMBER_FORM;
        phaseCommands = new Command[] {new Command(ResourceLoader.getString(11), Command.BACK, 1)};
        break;
    }

    view.open(1, 1, phaseCommands);
    MenuRenderer.setPanel(null, ResourceLoader.getString(titleId), 0, 0, 0, -1, -1, null);
    MenuRenderer.setText(phaseLabel);
    // Cleared so an old reason cannot carry into a later failure message.
    phaseLabel = "";
    lastPhase = phase;
  }

  public final void update() {
    if (exitTarget != 0) {
      if (phaseCommands != null) {
        for (int i = 0; i < phaseCommands.length; i++) {
          host.removeSoftKey(phaseCommands[i]);
        }
      }

      ScriptedScreen.setField(2, returnMode);
      view.restore(exitTarget);
      view.update();
      returnMode = 4;
      exitTarget = 0;
    }
  }

  public final void reset() {
    phase = PHASE_CONFIRM;
  }

  public final void step(int mode, int action) {
    // A pending phase is drawn once and cleared, so a change made by a handler appears on the next
    // step.
    if (phase != PHASE_NONE) {
      showPhase();
      phase = PHASE_NONE;
    }

    // For example OK on confirm (lastPhase 3) leads to the number form (4), OK on sent (5) leads
    // to the view (2), and on failure the flag is simply dropped.
    if (backPressed) {
      if (lastPhase == PHASE_CONFIRM) {
        phase = PHASE_NUMBER_FORM;
      } else if (lastPhase == PHASE_SENT) {
        phase = PHASE_VIEW;
      }

      backPressed = false;
    } else {
      view.step(mode, action);
    }
  }

  public final void paint(Graphics g) {
    if (exitTarget != 2) {
      MenuRenderer.render(g);
    }
  }

  public final void keyPressed(int mode, int action) {
    // Key 5 or FIRE acts the same as the OK soft key.
    if (mode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
      backPressed = true;
    } else {
      view.keyPressed(mode, action);
    }
  }

  public final void keyReleased(int mode, int action) {}

  public final void commandAction(Command cmd) {
    switch (cmd.getCommandType()) {
      case Command.BACK:
        // BACK goes to the view from the confirm prompt and to the number form from a failure.
        phase = cancelPhase;
        break;
      case Command.OK:
        backPressed = true;
        break;
    }
  }

  public final void commandAction(Command c, Displayable d) {
    String num = "sms://" + numberField.getString();

    if (c == backCommand) {
      // if the text field is empty and the back button was pressed
      if (((numberField != null) && (numberField.getString().equals(""))
          && (backCommand.getLabel()) == ResourceLoader.getString(11))) {
        // get a different number for the player
        phase = PHASE_NUMBER_FORM;
      } else {
        // Otherwise the form is discarded and the soft-key host reactivated before returning to
        // the view.
        form = null;
        numberField = null;
        phase = PHASE_VIEW;
        host.setActive(true);
      }
    } else if (c == confirmCommand) {
      // if the user confirmed the prompt

      try {
        // remove the commands and both form items before sending the message
        form.removeCommand(confirmCommand);
        form.removeCommand(backCommand);
        // Deleting index 0 twice removes both the number field and the text item, because the
        // second item shifts to index 0 after the first is removed.
        form.delete(0);
        form.delete(0);
      } catch (Exception x) {
      }

      if (num.equals("sms://")) {
        // if no phone number was entered
        phaseLabel = ResourceLoader.getString(123);
        phase = PHASE_FAIL;
        host.setActive(true);
      } else {
        try {
          // A status line is left on the emptied form while the blocking send runs.
          form.append(ResourceLoader.getString(124));
          MessageConnection conn = (MessageConnection) Connector.open(num);
          TextMessage txtMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
          txtMsg.setAddress(num);
          txtMsg.setPayloadText(additionalText);
          conn.send(txtMsg);
          conn.close();
          sent = true;
          phase = PHASE_SENT;
          host.setActive(true);
        } catch (Exception e) {
          // Any exception from opening, building or sending the message leads to the failure
          // notice.
          phase = PHASE_FAIL;
          host.setActive(true);
        }
      }

      // Both references are dropped so the next number-form phase builds fresh ones.
      form = null;
      numberField = null;
    }
  }
}

/*
 * Builds a form with one text field, prefilled with the given name and capped at 16 characters,
 * plus an OK command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form
{
  public static final Command okCommand = new Command("OK", Command.OK, 1);
  /**
   * Static, so each new form overwrites this shared reference.
   */
  public static TextField nameField;

  public NameForm(String name)
  {
    super("Supa Santa");
    nameField = new TextField("Your name", name, 16, TextField.ANY);
    append(nameField);
    addCommand(okCommand);
  }
}

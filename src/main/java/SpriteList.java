/*
 * Wraps a Vector of objects and keeps the public count field equal to its size after every add,
 * remove and clear.
 */
import java.util.Vector;

public final class SpriteList
{
  public int count;
  private Vector items = new Vector();

  public final void add(Object item)
  {
    this.items.addElement(item);
    this.count = this.items.size();
  }

  public final Object get(int index)
  {
    return this.items.elementAt(index);
  }

  /**
   * Later elements shift down one index.
   */
  public final void remove(int index)
  {
    this.items.removeElementAt(index);
    this.count = this.items.size();
  }

  public final void clear()
  {
    this.items.removeAllElements();
    this.count = 0;
  }
}

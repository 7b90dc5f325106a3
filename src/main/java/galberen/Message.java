package galberen;

/**
 * One line of text for a window, with its type: 1 normal, 2 own, 3 info, 4 quit, 5 notice,
 * 6 CTCP/DCC, 7 a line already carrying WindowItem's format char.
 */
public class Message {
	protected String text;
	/**
	 * One of 1 to 7, as listed above; nothing here checks the range.
	 */
	protected int type;

	public Message(String text, int type) {
		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}
}

package it.jrc.dispatcher;

/**
 * Told by the dispatcher when a client queue grows beyond its maximum length.
 */
public interface QAlert {

	/**
	 * size is the number of entries in the folder of queue qName, counted right after a write into
	 * it.
	 */
	public void qSize(String qName, int size);
}

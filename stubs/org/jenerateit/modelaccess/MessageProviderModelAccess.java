// Stand-in for the JenerateIT host API (not served by any registry): only what this plug-in calls.
package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Model access that keeps the messages found while loading, for the host to read.
 */
public abstract class MessageProviderModelAccess implements ModelAccessI {

	private final List<String> messages = new ArrayList<>();

	@Override
	public Collection<?> getElements(InputStream input, ModelAccessOptions options) {
		this.messages.clear();
		return loadElements(input, options);
	}

	protected abstract Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException;

	/**
	 * @return the messages of the last load, each behind its severity: "ERROR: ", "WARNING: " or "INFO: "
	 */
	public List<String> getMessages() {
		return new ArrayList<>(this.messages);
	}

	protected void addError(String message) {
		this.messages.add("ERROR: " + message);
	}

	protected void addWarning(String message) {
		this.messages.add("WARNING: " + message);
	}

	protected void addInfo(String message) {
		this.messages.add("INFO: " + message);
	}
}

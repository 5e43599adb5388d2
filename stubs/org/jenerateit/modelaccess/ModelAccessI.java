// Stand-in for the JenerateIT host API (not served by any registry): only what this plug-in calls.
package org.jenerateit.modelaccess;

import java.io.InputStream;
import java.util.Collection;

/**
 * A model access as the host drives it: init, open, load the elements of a model, close.
 */
public interface ModelAccessI {

	void init(ModelAccessOptions options);

	Object open();

	boolean isOpen();

	void close();

	boolean isProgram();

	void selectElements(Collection<?> elements);

	String getName();

	String getDescription();

	/**
	 * loads the model that the input holds and returns its elements
	 */
	Collection<?> getElements(InputStream input, ModelAccessOptions options);
}

// Stand-in for the JenerateIT host, which can't be had here: this example does the host's part and no more.
package org.jenerateit.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.vorto.core.api.model.model.Model;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessI;
import org.jenerateit.modelaccess.ModelAccessOptions;

import com.vd.jenerateit.modelaccess.vorto.VortoModelAccessProvider;

/**
 * Loads a zip of Vorto model files through the model access, the way the host does, and prints what came back.
 * Arguments: the zip, then options as key=value.
 */
public class ModelAccessExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: ModelAccessExample <models.zip> [key=value ...]");
			System.exit(2);
		}
		ModelAccessOptions options = new ModelAccessOptions();
		for (int i = 1; i < args.length; i++) {
			String[] option = args[i].split("=", 2);
			options.put(option[0], option.length > 1 ? option[1] : "");
		}
		VortoModelAccessProvider provider = new VortoModelAccessProvider();
		provider.startup(null, new HashMap<String, Object>());
		ModelAccessI modelAccess = provider.getModelAccess();
		int status = 0;
		try (InputStream input = new FileInputStream(args[0])) {
			modelAccess.init(options);
			modelAccess.open();
			System.out.println(modelAccess.getName() + ": " + modelAccess.getDescription());
			Collection<?> elements = modelAccess.getElements(input, options);
			System.out.println(elements.size() + " elements loaded");
			for (Object element : elements) {
				if (element instanceof Model) {
					Model model = (Model) element;
					System.out.println(model.eClass().getName() + " " + model.getNamespace() + "." + model.getName() + ";" + model.getVersion());
				}
			}
		} catch (ModelAccessException ex) {
			System.out.println("ModelAccessException: " + ex.getMessage());
			status = 1;
		} finally {
			for (String message : ((MessageProviderModelAccess) modelAccess).getMessages()) {
				System.out.println(message);
			}
			modelAccess.close();
			provider.shutdown(null);
		}
		System.exit(status);
	}
}

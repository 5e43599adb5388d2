/*
 * Turns a zip archive of generator input into a collection of Vorto model elements. init merges
 * the options and picks the repository, using the default one when the "vorto.repository.uri"
 * option is missing or null. loadElements then walks the zip: it downloads the models named in
 * each .properties entry and keeps every other entry as an in-memory model file, then hands both
 * sets to VortoModelParser. The loaded resources are checked for parse diagnostics and validation
 * errors, and their contents are gathered. Any pair of models with the same type, namespace, name
 * and version is then reported through the inherited addError method.
 */
package com.vd.jenerateit.modelaccess.vorto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.service.IBatchValidator;
import org.eclipse.emf.validation.service.ModelValidationService;
import org.eclipse.vorto.core.api.model.model.Model;
import org.eclipse.vorto.core.api.model.model.ModelId;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.jenerateit.util.StringTools;
import org.osgi.service.log.LogService;

import com.vd.jenerateit.modelaccess.vorto.VortoModelParser.VortoModelFile;
import com.vd.jenerateit.modelaccess.vorto.VortoModelParser.ZippedModelFromVortoRepo;

/**
 * Model access that loads Vorto models, either downloaded from a Vorto repository or
 * sent as model files by a cloud connector.
 */
public class VortoModelAccess extends MessageProviderModelAccess {
	
	/**
	 * Option key whose value, turned into a string, becomes the repository base URI in init.
	 */
	private static final String VORTO_REPOSITORY_BASE_URI = "vorto.repository.uri";
	
	/**
	 * create a byte array from a single zip entry (java zip support works on byte streams, but from a single zip entry
	 * we want the content as a byte array)
	 */
	public static byte[] getByteArrayContentOfZipEntry(ZipInputStream in, ZipEntry entry) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[2048];
		int size;
		BufferedOutputStream bos = new BufferedOutputStream(out);
		try {
			// Reading stops when read returns -1, which for a ZipInputStream marks the end of the
			// current entry, not of the whole archive, so only that entry's bytes are copied and
			// the stream stays positioned for the next getNextEntry call.
			while ((size = in.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, size);
			}
			// Flushing pushes the last buffered chunk into out before its bytes are taken; closing
			// a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
			bos.flush();
			bos.close();
		} catch (IOException ex) {
			throw new ModelAccessException("unable to convert the zip content to a byte array (content comes from a Vorto repository)", ex);
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Set by open and cleared by close; only isOpen reads it.
	 */
	private boolean open = false;
	/**
	 * Stays null until init runs, so init must come before any loadElements call whose zip holds a
	 * .properties entry.
	 */
	private VortoRepositoryAccess vortoRepository = null;
	/**
	 * Accumulates options from init and from each loadElements call; a later putAll overwrites
	 * earlier values stored under the same key.
	 */
	private final ModelAccessOptions maOptions = new ModelAccessOptions();
	private LogService logger = null;
	
	/**
	 * initialize Vorto model access
	 */
	public VortoModelAccess(LogService logger) {
		this.logger = logger;
	}

	@Override
	public void init(ModelAccessOptions options) {
		if (options != null) {
			this.maOptions.putAll(options);
		}
		
		try {
			// A missing key or a null value falls back to the default repository; a value that
			// does not parse as a URI ends in a ModelAccessException.
			this.vortoRepository = this.maOptions.containsKey(VORTO_REPOSITORY_BASE_URI) && (this.maOptions.get(VORTO_REPOSITORY_BASE_URI) != null) ?
					new VortoRepositoryAccess(new URI(this.maOptions.get(VORTO_REPOSITORY_BASE_URI).toString())) : 
					new VortoRepositoryAccess();
		} catch (URISyntaxException e) {
			throw new ModelAccessException("The given Vorto repository is invalid", e);
		}  
	}

	@Override
	public Object open() {
		this.open = true;
		return this; // this model access has no sensible way to access a native model, this is not possible with Vorto
	}

	@Override
	public boolean isOpen() {
		return this.open;
	}

	/**
	 * Vorto model access is not read only, well it doesn't make sense to talk about read-only access in this case, as Vorto models
	 * are not native models
	 */
	@Override
	public void close() {
		this.open = false;
	}
	
	@Override
	public boolean isProgram() {
		return false;
	}

	@Override
	public void selectElements(Collection<?> elements) {
		// do nothing, for this model access elements can not be selected
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String getDescription() {
		return "model access to load Vorto models, from a Vorto repository or sent by a cloud connector";
	}
	
	@Override
	protected Collection<?> loadElements(InputStream input, ModelAccessOptions options) throws ModelAccessException {
		
		if (input == null) {
			throw new NullPointerException("The input for an model access may not be null");
		} 
		
		if ( (options != null) && (this.maOptions != null) ) {
			this.maOptions.putAll(options);
		}

        // Insertion-ordered sets keep the zip's entry order and drop elements that are equal under
        // their classes' equals.
        final LinkedHashSet<ZippedModelFromVortoRepo> zippedModels = new LinkedHashSet<VortoModelParser.ZippedModelFromVortoRepo>();
        final LinkedHashSet<VortoModelFile> zippedModelFiles = new LinkedHashSet<>();
        
        // try-with-resources closes the ZipInputStream, and with it the caller's input stream,
        // once every entry is read or reading fails.
        try (ZipInputStream zipInputStream = new ZipInputStream(input);) {
			ZipEntry zipEntry = null;
			
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// because the ZipInputStream implements a somehow 'pull' API, the stream itself must not be closed from the outside
				InputStream inputNotClose = new BufferedInputStream(zipInputStream) {

					@Override
					public void close() throws IOException {
						// don't close this stream
					}
				};
				
				// A properties entry names repository models to download; for example name=Foo,
				// namespace=com.example, version=1.0.0 yields one download of that model together
				// with its dependencies.
				if (zipEntry.getName().endsWith(".properties")) {
					Properties properties = new Properties();
					properties.load(inputNotClose);
					LinkedHashSet<ModelId> modelIds = this.getModelIds(properties);
					for (ModelId modelId : modelIds) {
						byte[] informationModelContent = this.vortoRepository.downloadModel(modelId);
						zippedModels.add(new ZippedModelFromVortoRepo(modelId, informationModelContent));
					}
				} else {
					// Relative entry names are put under a fixed root so every resource gets an
					// absolute path, e.g. 'types/Color.type' becomes
					// '/vorto-in-memory-model/types/Color.type'; names already starting with '/'
					// are kept.
					String uri = zipEntry.getName();
					if (!uri.startsWith("/")) {
						uri = new StringBuilder("/vorto-in-memory-model/").append(uri).toString();
					}
					org.eclipse.emf.common.util.URI resourceURI = org.eclipse.emf.common.util.URI.createURI(uri);
					// Reads the rest of the current entry straight from the zip stream, leaving it
					// ready for the next entry.
					byte[] fileContent = getByteArrayContentOfZipEntry(zipInputStream, zipEntry);
					
					zippedModelFiles.add(new VortoModelFile(resourceURI, fileContent));
				}
			}
        } catch (IOException ex) {
        	throw new ModelAccessException("a problem occurred during processing of generator input for a generator that uses the Vorto model access", ex);
		}
        
        VortoModelParser vortoModelParser = new VortoModelParser(zippedModels, zippedModelFiles);

		ResourceSet resourceSet = vortoModelParser.getResourceSet();
		// Parse and validation problems only add error messages; the collected elements are still
		// returned after the duplicate check.
		Collection<EObject> result = getAndCheckResult(resourceSet);
		checkForDuplicateModelElements(result);
		return result;
	}
	
	/**
	 * Compares every unordered pair of elements once: the guard secondLoopIndex > firstLoopIndex
	 * skips self-pairs and mirrored pairs, so with three models only the pairs (0,1), (0,2) and
	 * (1,2) are tested, at quadratic cost in the number of elements.
	 */
	private void checkForDuplicateModelElements(Collection<EObject> result) {
		
		int firstLoopIndex = 0;
		int secondLoopIndex = 0;
		// A set, so identical messages collapse and the reported count is the number of distinct
		// messages.
		LinkedHashSet<String> errorMessages = new LinkedHashSet<>();
		for (EObject modelElement1 : result) {
			secondLoopIndex = 0;
			for (EObject modelElement2 : result) {
				if (secondLoopIndex > firstLoopIndex 
						&& modelElement1 instanceof Model && modelElement2 instanceof Model) {
					Model model1 = (Model) modelElement1;
					Model model2 = (Model) modelElement2;
					if (this.hasSameNamingAndVersion(model1, model2)) {
						errorMessages.add(new StringBuilder("duplicate model element found in collection of Vorto model elements: '")
								.append(this.getHumanReadableModelName(model1))
								.append("', resource URIs: '")
								.append(model1.eResource().getURI())
								.append("' and '")
								.append(model2.eResource().getURI())
								.append("'")
								.toString());
					}
				}
				secondLoopIndex++;
			}
			firstLoopIndex++;
		}
		if (errorMessages.size() > 0) {
			// A summary line with the count goes out before the individual messages.
			addError(new StringBuilder().append("### Please check your input models, there are ").append(errorMessages.size()).append(" cases of duplicate model elements").toString());
			for (String errorMessage : errorMessages) {
				addError(errorMessage);
			}
		}
	}
	
	private String getHumanReadableModelName(Model model) {
		return new StringBuilder().append(model.getNamespace()).append(".").append(model.getName()).append(";").append(model.getVersion()).toString();
	}
	
	/**
	 * Requires the same concrete class and compares namespace, name and version ignoring case, so
	 * 'com.x.Foo;1.0.0' and 'COM.X.foo;1.0.0' count as duplicates; the identity check keeps one
	 * object from matching itself.
	 */
	private boolean hasSameNamingAndVersion(Model model1, Model model2) {
		if ( (model1 != model2) 
				&& (model1.getClass() == model2.getClass()) 
				&& model1.getNamespace().equalsIgnoreCase(model2.getNamespace())
				&& model1.getName().equalsIgnoreCase(model2.getName())
				&& model1.getVersion().equalsIgnoreCase(model2.getVersion()) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pairs each key that starts with 'name' but not with 'namespace' with the 'namespace' and
	 * 'version' keys sharing its suffix, e.g. name2 with namespace2 and version2. The suffix is
	 * the key with every 'name' removed, so a plain 'name' key pairs with 'namespace' and
	 * 'version'.
	 */
	private LinkedHashSet<ModelId> getModelIds(Properties properties) {
		LinkedHashSet<ModelId> modelIds = new LinkedHashSet<ModelId>();
		
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith("name") && !key.startsWith("namespace")) {
				String tail = key.replace("name", "");
				// Both partner keys must be present and pass StringTools.isText; otherwise the
				// name key only produces a warning and no model id.
				if (properties.containsKey("namespace"+tail) && StringTools.isText(properties.getProperty("namespace"+tail))
						&& properties.containsKey("version"+tail) && StringTools.isText(properties.getProperty("version"+tail))) {
					String name = properties.getProperty(key).trim();
					String namespace = properties.getProperty("namespace"+tail).trim();
					String version = properties.getProperty("version"+tail).trim();
					ModelId modelId = new ModelId(null, name, namespace, version);
					modelIds.add(modelId);
				} else {
					addWarning(new StringBuilder().append("Found Vorto name '").append(key).append("' in property file, but no valid namespace or version. Please check your property file").toString());
				}
			} 
		}
		return modelIds;
	}
	
	
	/**
	 * A resource with load diagnostics contributes error messages but no elements. Otherwise each
	 * root object is validated, its messages are added when the status is an error, and the
	 * resource's full content tree is added to the result.
	 */
	private Collection<EObject> getAndCheckResult(ResourceSet resourceSet) {
		Collection<EObject> result = new ArrayList<>();
		
	    for (Resource aResource: resourceSet.getResources()) {
	        EList<Resource.Diagnostic> errors = aResource.getErrors();
	        if (errors != null && errors.size() > 0) {
				for (Resource.Diagnostic d : errors) {
					addError(new StringBuilder("Error in ").append(aResource.getURI()).append(" in ").append(d.getLocation()).append(" at line ").append(d.getLine()).append(": ").append(d.getMessage()).toString());
				}
	        } else {
		        if (aResource.getContents().size() > 0) {
		        	Iterator<EObject> contentIterator = aResource.getContents().iterator();
		            while (contentIterator.hasNext()) {
		            	IStatus status = validateResourceRootObject(contentIterator.next());
		            	// Only an overall error severity triggers reporting; info or warning
		            	// statuses at the root produce no messages.
		            	if ( (status != null) && (status.getSeverity() == IStatus.ERROR) ) {
			            	addValidationErrorMessages(aResource, status);
		            	} 
		            	TreeIterator<EObject> allContents = aResource.getAllContents();
			            while (allContents.hasNext()) {
			            	EObject ecoreObject = allContents.next();
			                result.add(ecoreObject);
			            }
		            }
		        }
	        }
	    }
		
		return result;
	}
	
	/**
	 * Batch mode with live constraints included also runs the live constraints registered with the
	 * EMF validation service against the given root.
	 */
	private IStatus validateResourceRootObject(EObject root) {
		// validates the vorto models as found in a resource
		ModelValidationService service = ModelValidationService.getInstance();
		IBatchValidator validator = service.newValidator(EvaluationMode.BATCH);
		validator.setIncludeLiveConstraints(true);
		
		return validator.validate(root);
	}
	
	/**
	 * Walks the status tree recursively and reports every node: INFO as info, while WARNING and
	 * every other severity are reported as errors.
	 */
	private void addValidationErrorMessages(Resource resource, IStatus status) {
		switch (status.getSeverity()) {
		case IStatus.INFO:
			addInfo(new StringBuilder().append("Validation info in ").append(resource.getURI()).append(": ").append(status.getMessage()).toString());
			break;
		case IStatus.WARNING:
			addError(new StringBuilder().append("Validation warning in ").append(resource.getURI()).append(": ").append(status.getMessage()).toString());
			break;
		default:
			addError(new StringBuilder().append("Validation error in ").append(resource.getURI()).append(": ").append(status.getMessage()).toString());
			break;
		}
		for (IStatus statusChild : status.getChildren()) {
			this.addValidationErrorMessages(resource, statusChild);
		}
	}

}

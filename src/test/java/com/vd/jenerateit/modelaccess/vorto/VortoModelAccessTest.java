/*
 * Tests the Vorto model access end to end through its provider: each test builds a zip in memory
 * from sample model files or a properties file, passes it to getElements, then checks the returned
 * Model elements and the messages the access recorded. One test follows the host's full order of
 * calls (startup, init, open, getElements, close, shutdown), while the others call only init and
 * then getElements. Repository tests start a local HTTP server over the samples folder and point
 * the access at it through the vorto.repository.uri option.
 */
package com.vd.jenerateit.modelaccess.vorto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.vorto.core.api.model.datatype.ObjectPropertyType;
import org.eclipse.vorto.core.api.model.functionblock.FunctionblockModel;
import org.eclipse.vorto.core.api.model.informationmodel.InformationModel;
import org.eclipse.vorto.core.api.model.model.Model;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessI;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import vorto.repository.VortoRepositoryStandIn;

/**
 * Drives the model access through its provider, as the JenerateIT host does.
 */
public class VortoModelAccessTest {

	/**
	 * Names one model by name, namespace and version; the repository test swaps the name to get a
	 * model the server can't find.
	 */
	private static final String PROPERTIES = "name=SmartLight\nnamespace=com.example.lighting\nversion=1.0.0\n";

	private final VortoModelAccessProvider provider = new VortoModelAccessProvider();
	private final ModelAccessI modelAccess = provider.getModelAccess();

	@Test
	public void loadsModelFilesAndLinksThem() throws IOException {
		Map<String, byte[]> files = sample("Color.type", "Lamp.fbmodel", "SmartLight.infomodel");
		provider.startup(null, new HashMap<String, Object>());
		modelAccess.init(new ModelAccessOptions());
		modelAccess.open();
		assertTrue(modelAccess.isOpen());
		Collection<?> elements = modelAccess.getElements(new ByteArrayInputStream(zip(files)), null);
		modelAccess.close();
		provider.shutdown(null);
		assertFalse(modelAccess.isOpen());

		List<String> models = models(elements);
		assertEquals(3, models.size());
		assertTrue(models.containsAll(List.of("Color", "Lamp", "SmartLight")));
		InformationModel infomodel = find(elements, InformationModel.class);
		FunctionblockModel lamp = find(elements, FunctionblockModel.class);
		// Identity, not equality: the infomodel's reference must resolve to the very function
		// block object loaded from the same zip.
		assertSame(lamp, infomodel.getProperties().get(0).getType());
		// The cast depends on the sample Lamp file, whose second status property has an object
		// type.
		ObjectPropertyType color = (ObjectPropertyType) lamp.getFunctionblock().getStatus().getProperties().get(1).getType();
		// A non-proxy target means the reference from Lamp to Color, in another file, was linked.
		assertFalse(color.getType().eIsProxy());
		assertEquals("Color", color.getType().getName());
		assertEquals(List.of(), messages());
	}

	@Test
	public void reportsProblemsInTheInputAsMessages() throws IOException {
		Map<String, byte[]> files = sample("Color.type");
		// Same content under a second file name yields the duplicate id
		// com.example.lighting.Color;1.0.0.
		files.put("Copy.type", files.get("Color.type"));
		// An entity with no name and no closing brace cannot be parsed.
		files.put("Broken.type", "namespace x\nversion 1.0.0\nentity {\n".getBytes(StandardCharsets.UTF_8));
		// Only the name's case changes, so the file still parses and fails only in validation.
		files.put("Lower.fbmodel", new String(sample("Lamp.fbmodel").get("Lamp.fbmodel"), StandardCharsets.UTF_8)
				.replace("functionblock Lamp", "functionblock lamp").getBytes(StandardCharsets.UTF_8));
		// Without a version line the properties file can't name a model, which gives the warning.
		files.put("models.properties", "name=Lamp\nnamespace=com.example.lighting\n".getBytes(StandardCharsets.UTF_8));
		modelAccess.init(new ModelAccessOptions());
		modelAccess.getElements(new ByteArrayInputStream(zip(files)), null);

		// The joined messages serve as each assertion's failure text, so a failure shows
		// everything that was reported.
		String messages = String.join("\n", messages());
		assertTrue(messages, messages.contains("ERROR: Error in /vorto-in-memory-model/Broken.type"));
		assertTrue(messages, messages.contains("ERROR: Validation error in /vorto-in-memory-model/Lower.fbmodel: Function block name must begin with a capital letter"));
		assertTrue(messages, messages.contains("ERROR: duplicate model element found in collection of Vorto model elements: 'com.example.lighting.Color;1.0.0'"));
		assertTrue(messages, messages.contains("WARNING: Found Vorto name 'name' in property file, but no valid namespace or version"));
	}

	@Test
	public void loadsModelsFromRepository() throws IOException {
		// Port 0 lets the system pick a free port.
		HttpServer repository = VortoRepositoryStandIn.start(0, Paths.get("samples"));
		try {
			Collection<?> elements = loadFromRepository(repository, PROPERTIES);
			assertTrue(models(elements).containsAll(List.of("SmartLight", "Lamp")));
			assertSame(find(elements, FunctionblockModel.class), find(elements, InformationModel.class).getProperties().get(0).getType());
			assertEquals(List.of(), messages());
			try {
				loadFromRepository(repository, PROPERTIES.replace("SmartLight", "Missing"));
				// Reached only when the load throws nothing.
				fail("a model that the repository doesn't hold loads");
			} catch (ModelAccessException ex) {
				// The server answers 404 for an unknown model, and the access reports that code in
				// its exception.
				assertTrue(ex.getMessage(), ex.getMessage().contains("with code '404'"));
			}
		} finally {
			// Runs even when an assertion fails, so the server's port is freed.
			repository.stop(0);
		}
	}

	@Test(expected = ModelAccessException.class)
	public void rejectsAnInvalidRepositoryUri() {
		ModelAccessOptions options = new ModelAccessOptions();
		// The space in the host name makes the URI invalid, and init must throw.
		options.put("vorto.repository.uri", "http://local host/rest");
		modelAccess.init(options);
	}

	private Collection<?> loadFromRepository(HttpServer repository, String properties) throws IOException {
		ModelAccessOptions options = new ModelAccessOptions();
		// The port is read back from the server because it was chosen at start.
		options.put("vorto.repository.uri", "http://127.0.0.1:" + repository.getAddress().getPort() + "/rest");
		modelAccess.init(options);
		Map<String, byte[]> files = new HashMap<>();
		files.put("models.properties", properties.getBytes(StandardCharsets.UTF_8));
		return modelAccess.getElements(new ByteArrayInputStream(zip(files)), null);
	}

	private List<String> messages() {
		// getMessages returns a copy holding only the last load's messages, because getElements
		// clears the list first.
		return ((MessageProviderModelAccess) modelAccess).getMessages();
	}

	private static <T> T find(Collection<?> elements, Class<T> type) {
		// Only the first match counts; get throws NoSuchElementException if no element has the
		// type.
		return elements.stream().filter(type::isInstance).map(type::cast).findFirst().get();
	}

	private static List<String> models(Collection<?> elements) {
		// Elements that aren't Models are skipped.
		return elements.stream().filter(Model.class::isInstance).map(element -> ((Model) element).getName()).collect(Collectors.toList());
	}

	private static Map<String, byte[]> sample(String... names) throws IOException {
		Map<String, byte[]> files = new HashMap<>();
		for (String name : names) {
			// Resolved against the working directory.
			files.put(name, Files.readAllBytes(Paths.get("samples", name)));
		}
		return files;
	}

	private static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip must be closed before toByteArray, otherwise its central directory is not yet
		// written.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}

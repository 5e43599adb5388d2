package com.vd.jenerateit.modelaccess.vorto;

import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.vorto.core.api.model.functionblock.FunctionblockPackage;
import org.eclipse.vorto.core.api.model.informationmodel.InformationModelPackage;
import org.eclipse.vorto.core.api.model.model.ModelId;
import org.eclipse.vorto.editor.functionblock.FunctionblockStandaloneSetup;
import org.eclipse.vorto.editor.infomodel.InformationModelStandaloneSetup;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.jenerateit.modelaccess.ModelAccessException;

public class VortoModelParser {

    /**
     * One model file from the input archive, stored with the resource URI it is loaded under.
     */
    static class VortoModelFile {

        private final URI uri;
        private final byte[] fileContent;

        public VortoModelFile(URI uri, byte[] fileContent) {
            this.uri = uri;
            this.fileContent = fileContent;
        }

        public URI getUri() {
            return this.uri;
        }

        public byte[] getFileContent() {
            return this.fileContent;
        }
    }

    /**
     * The zip archive downloaded for one ModelId, which contains the model and its dependencies.
     */
    static class ZippedModelFromVortoRepo {

        private final ModelId modelId;
        private final byte[] zipFileContent;

        public ZippedModelFromVortoRepo(ModelId modelId, byte[] zipFileContent) {
            this.modelId = modelId;
            this.zipFileContent = zipFileContent;
        }

        public ModelId getModelId() {
            return this.modelId;
        }

        public byte[] getZipFileContent() {
            return this.zipFileContent;
        }

    }

    private final LinkedHashSet<ZippedModelFromVortoRepo> zippedModels = new LinkedHashSet<>();
    private final LinkedHashSet<VortoModelFile> zippedModelFiles = new LinkedHashSet<>();

    /**
     * Either collection may be null, and null is treated as empty.
     */
    public VortoModelParser(Collection<ZippedModelFromVortoRepo> zippedModels, Collection<VortoModelFile> zippedModelFiles) {
        if (zippedModels != null) {
            this.zippedModels.addAll(zippedModels);
        }
        if (zippedModelFiles != null) {
            this.zippedModelFiles.addAll(zippedModelFiles);
        }
    }

    public ResourceSet getResourceSet() {

        // register the Vorto languages and create a resource set that resolves all references on load
        FunctionblockPackage.eINSTANCE.eClass();
        InformationModelPackage.eINSTANCE.eClass();
        FunctionblockStandaloneSetup.doSetup();
        Injector injector = new InformationModelStandaloneSetup().createInjectorAndDoEMFRegistration();
        XtextResourceSet resourceSet = injector.getInstance(XtextResourceSet.class);
        resourceSet.addLoadOption(XtextResource.OPTION_RESOLVE_ALL, Boolean.TRUE);

        // A single URI set covers both sources, so a repository entry and an input file with the
        // same URI also count as a clash.
        Set<URI> allUris = new HashSet<>();

        for (ZippedModelFromVortoRepo zippedModel : this.zippedModels) {
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zippedModel.getZipFileContent()));
            ZipEntry entry = null;
            try {
                while ((entry = zis.getNextEntry()) != null) {

                    // Repository entries are placed under the "vorto-repository:/" scheme so that
                    // they stay apart from the in-memory input files.
                    URI uri = URI.createURI(new StringBuilder()
                            .append("vorto-repository:/")
                            .append(entry.getName()).toString());
                    // A model downloaded twice, for example as a dependency of two listed models,
                    // produces the same entry URI and stops loading.
                    if (!allUris.add(uri)) {
                        throw new ModelAccessException(new StringBuilder("check your input models, found duplicated URI in set of model resources: '")
                                .append(uri).append("'").toString());
                    }

                    Resource resource = resourceSet.createResource(uri);
                    resource.load(new ByteArrayInputStream(VortoModelAccess.getByteArrayContentOfZipEntry(zis, entry)), resourceSet.getLoadOptions());
                }
            } catch (IOException ex) {
                throw new ModelAccessException("unable to process zip content that comes from a Vorto repository", ex);
            }
        }

        for (VortoModelFile zippedModelFile : this.zippedModelFiles) {
            try {
                // The file URIs were derived from zip entry names. Loading stops at the first
                // duplicate.
                if (!allUris.add(zippedModelFile.getUri())) {
                    throw new ModelAccessException(new StringBuilder("check your input models, found duplicated URI in set of model resources: '")
                            .append(zippedModelFile.getUri()).append("'").toString());
                }
                Resource resource = resourceSet.createResource(zippedModelFile.getUri());
                resource.load(new ByteArrayInputStream(zippedModelFile.getFileContent()), resourceSet.getLoadOptions());
            } catch (IOException ex) {
                throw new ModelAccessException("unable to load a Vorto model file that comes from a Virtual Developer cloud connector", ex);
            }
        }

        // link all references between the loaded resources
        EcoreUtil.resolveAll(resourceSet);

        return resourceSet;

    }

}

package com.ibm.team.filesystem.client.internal;

import com.ibm.team.internal.repository.rcp.dbhm.DBHMException;

import java.io.File;

import org.eclipse.core.runtime.IPath;

/**
 * A metadata directory whose item infos are kept in a store file, with a
 * reference to its parent SharingMetadata2 object.
 * 
 * @see LockableMap
 */
class SharingMetadata2$Directory extends LockableMap {
    final SharingMetadata2 sharingMetadata;
    /**
     * The parent constructor calls init before realPath is set, so doInit is false then and the
     * real init runs at the end here.
     */
    public SharingMetadata2$Directory(SharingMetadata2 __sharingMetadata, IPath relPath, IPath realPath) {
        super(relPath, null);
        sharingMetadata = __sharingMetadata;
        this.realPath = realPath;
        this.doInit = true;
        init(sharingMetadata.getLocation(realPath).append(".iteminfo.dat").toFile());
    }

    @Override
    protected void init(File file) {
        // skipped until this directory's own fields are set up
        if (this.doInit) {
            super.init(file);
        }
    }

    @Override
    protected void initEntries() {
        try {
            this.entries = new SharingMetadata2$MetadataStore(sharingMetadata, sharingMetadata.getLocation(getRealPath()).append(".iteminfo.dat").toFile());
        } catch (DBHMException dbhe) {
            // The metadata is marked corrupt before the store error is passed on, so callers see
            // the state even if the error is caught.
            sharingMetadata.setCorrupt(dbhe);
            // Passes the checked store error on unchanged although this method declares no checked
            // exceptions.
            throw SharingMetadata2$Directory.<RuntimeException>sneakyThrow(dbhe);
        }
    }

    public IPath[] children() {
        // Each child directory's path is the real path plus its name; files are left out.
        File[] files = sharingMetadata.getLocation(getRealPath()).toFile().listFiles(SharingMetadata2.DIRECTORY_FILTER);
        // listFiles gives null when the location is missing or unreadable, which is treated as
        // having no children.
        if (files == null)
            return new IPath[0];
        IPath[] paths = new IPath[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = getRealPath().append(files[i].getName());
        }
        return paths;
    }

    public IPath getRealPath() {
        return this.realPath;
    }

    /*
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    final protected IPath realPath;
    protected boolean doInit;

}

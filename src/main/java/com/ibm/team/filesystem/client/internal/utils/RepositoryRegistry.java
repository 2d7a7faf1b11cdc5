package com.ibm.team.filesystem.client.internal.utils;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.HardcodedPermissionUtils;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.util.IRepositoryRecord;
import com.ibm.team.filesystem.client.util.IRepositoryRegistry;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.ObfuscationHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Shared state is the records list plus the cached file time and size; every public lookup
 * refreshes them through load before scanning the list.
 */
public class RepositoryRegistry implements IRepositoryRegistry {

    /**
     * Base type for the registry's save errors, so callers can catch either subtype below through
     * one type.
     */
    public static class RepositoryRegistryException extends FileSystemException {
        public RepositoryRegistryException(String message, Throwable cause) {
            super(message, cause);
        }
        public RepositoryRegistryException(String s) {
            super(s);
        }
    }

    /**
     * Thrown when the registry file or its parent directory cannot be created or modified, or the
     * file cannot be opened for writing.
     */
    public static class MisconfiguredFilesystemRegistryException extends RepositoryRegistryException {
        public MisconfiguredFilesystemRegistryException(String s) {
            super(s);
        }
    }

    /**
     * Wraps any other save failure, keeping the underlying exception as the cause where one
     * exists.
     */
    public static class FailureRegistryException extends RepositoryRegistryException {
        public FailureRegistryException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Used to import records from old registries
     */
    private static class RepositoryRegistryImporter_v1 {
        /**
         * Logs any failure as a warning instead of throwing, so load goes on to read whatever file
         * exists afterwards.
         */
        private static void runImport(IPermissionUtil permUtils, File configDir) {
            try {
                runImportSafe(permUtils, configDir);
            } catch (FileSystemException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.RepositoryRegistry_0, e));
            } catch (IOException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, Messages.RepositoryRegistry_1, e));
            }
        }

        /**
         * Reads the old file line by line, builds records from it, writes them in the current
         * format next to it, then deletes the old file.
         */
        private static void runImportSafe(IPermissionUtil permUtils, File configDir) throws IOException, FileSystemException {
            File oldFile = new File(configDir, REPOSITORIES_FILE_v1);
            if (!oldFile.exists()) {
                return;
            }

            // The old file is read as UTF-8, the same encoding the current format uses.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(oldFile), "UTF-8")); //$NON-NLS-1$
            LinkedList<IRepositoryRecord> records = new LinkedList<IRepositoryRecord>();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#")) { //$NON-NLS-1$
                        continue;
                    }

                    // Lines that cannot form a record come back as null and are dropped, so one
                    // bad line does not stop the import.
                    RepositoryRecord rec = RepositoryRegistryImporter_v1.read(line);
                    if (rec == null) {
                        continue;
                    }
                    records.add(rec);
                }
            } finally {
                reader.close();
            }

            // The new file is written even when no records were found, leaving a file holding only
            // the preamble line.
            File newFile = new File(configDir, REPOSITORIES_FILE_v2);
            save(permUtils, newFile, records);

            //remove old file so that it won't be imported again
            oldFile.delete();
        }

        /**
         * Old lines hold exactly url, nickname, username and password; the password is taken as it
         * stands and is only encoded later when save writes it.
         */
        private static RepositoryRecord read(String line) {
            List<String> items = splitEscaped(line, RepositoryRecord.ESCAPE_MAPPING, RepositoryRecord.SEP, RepositoryRecord.ESCAPE_CHAR);
            if (items.size() == 0) {
                return null;
            }

            // Fewer than four fields means the line is dropped rather than failing the whole
            // import.
            if (items.size() < 4) {
                return null;			}

            String url = items.get(0);
            String nickname = items.get(1);
            String username = items.get(2);
            String password = items.get(3);

            // A record needs both a URL and a username; a missing nickname or password is kept as
            // null instead.
            if (url.length() == 0) {
                return null;
            }
            if (nickname.length() == 0) {
                nickname = null;
            }
            if (username.length() == 0) {
                return null;
            }
            if (password.length() == 0) {
                password = null;
            }

            // Imported records get no certificate, password file, repository id or user id, and
            // all three authentication flags are false.
            return new RepositoryRecord(url, nickname, username, password, null, null,
                    false, false, false, null, null);
        }
    }

    /**
     * A record of a repository persisted in {@link RepositoryRegistry}.
     * 
     * @see RepositoryRegistry
     */
    public static class RepositoryRecord implements Serializable, IRepositoryRecord {

        private static final long serialVersionUID = -5376770411269416777L;

        /**
         * Serialized form is comma separated
         */
        private static final char SEP = ',';
        /**
         * The escape character maps to itself, so a literal backslash is written as two
         * backslashes.
         */
        private static final char ESCAPE_CHAR = '\\';
        /**
         * Maps each character that needs escaping to the character written after the backslash.
         * Values must be distinct, because unescape builds the reverse map and rejects duplicates.
         */
        private static final Map<Character, Character> ESCAPE_MAPPING = new HashMap<Character, Character>();
        static {
            // Example: "a,b" becomes "a\,b" and a newline becomes a backslash followed by 'n', so
            // one record always fits on one line.
            ESCAPE_MAPPING.put(SEP, SEP);
            ESCAPE_MAPPING.put('\n', 'n');
            ESCAPE_MAPPING.put(ESCAPE_CHAR, ESCAPE_CHAR);
        }

        /**
         * Fields are final, so a record is never changed in place; load builds a new record when
         * it fills in ids.
         */
        private final String url;
        private final String nickname;
        private final String username;
        private final String password;
        private final String passwordFileLoc;
        private final String certificateLoc;
        private final boolean smartCard;
        private final UUID repoId;
        private final UUID userId;
        private final boolean kerberos;
        private final boolean integratedWindows;

        /**
         * Create a new repository registry record.
         * 
         * @param url the URL of the repository.  Cannot be null
         * @param nick the nickname used for this repository
         * @param user the username used to log in
         * @param pass the password used to log in
         * @param certLoc the certificate location
         * @param smartCard true or false whether the connection is using a smart card for authentication
         * @param kerberos true or false whether the connection is using kerberos
         * @param integratedWindows true to attempt to authenticate using integrated windows authentication
         * @param repoId the repoID used for this repository
         */
        public RepositoryRecord(String url, String nick, String user, String pass, String certLoc, boolean smartCard, boolean kerberos, boolean integratedWindows, UUID repoId, UUID userid) {
            // Delegates with no password file location, so write stores the password itself.
            this(url, nick, user, pass, null, certLoc, smartCard, kerberos, integratedWindows, repoId, userid);
        }

        /**
         * Create a new repository registry record.
         * 
         * @param url the URL of the repository.  Cannot be null
         * @param nick the nickname used for this repository
         * @param user the username used to log in
         * @param pass the password used to log in
         * @param passLoc the path to the password file
         * @param certLoc the certificate location
         * @param smartCard true or false whether the connection is using a smart card for authentication
         * @param kerberos true or false whether the connection is using kerberos
         * @param integratedWindows true to attempt to authenticate using integrated windows authentication 
         * @param repoId the repoID used for this repository
         */
        public RepositoryRecord(String url, String nick, String user, String pass, String passLoc, String certLoc, boolean smartCard, boolean kerberos, boolean integratedWindows, UUID repoId, UUID userId) {
            this.url = url;
            this.nickname = nick;
            this.username = user;
            this.password = pass;
            this.passwordFileLoc = passLoc;
            this.certificateLoc = certLoc;
            this.smartCard = smartCard;
            this.kerberos = kerberos;
            this.integratedWindows = integratedWindows;
            this.repoId = repoId;
            this.userId = userId;
        }

        public String getUrl() {
            return this.url;
        }

        public String getNickname() {
            return this.nickname;
        }

        public String getUsername() {
            return this.username;
        }

        public String getPassword() {
            return this.password;
        }

        public String getPasswordFileLocation() {
            return passwordFileLoc;
        }

        public String getCertficiateLocation() {
            return certificateLoc;
        }

        public boolean isSmartCard() {
            return smartCard;
        }

        public boolean isKerberos() {
            return kerberos;
        }

        public UUID getRepositoryId() {
            return this.repoId;
        }

        public UUID getUserId() {
            return this.userId;
        }


        /**
         * Writes eleven separator-delimited fields in this order: url, nickname, username,
         * certificate location, smart card, password, repository id, user id, kerberos, integrated
         * windows, password file location. Null text fields are written empty. No line end is
         * written; save adds it.
         */
        public void write(BufferedWriter out) throws IOException {
            out.write(escape(this.url, ESCAPE_MAPPING, ESCAPE_CHAR));
            out.write(SEP);
            String nick = this.nickname == null ? "" : this.nickname; //$NON-NLS-1$
            out.write(escape(nick, ESCAPE_MAPPING, ESCAPE_CHAR));
            out.write(SEP);
            String user = this.username == null ? "" : this.username; //$NON-NLS-1$
            out.write(escape(user, ESCAPE_MAPPING, ESCAPE_CHAR));
            out.write(SEP);
            String certLoc = this.certificateLoc == null ? "" : this.certificateLoc; //$NON-NLS-1$
            out.write(escape(certLoc, ESCAPE_MAPPING, ESCAPE_CHAR));
            out.write(SEP);
            out.write(escape(Boolean.toString(this.smartCard), ESCAPE_MAPPING, ESCAPE_CHAR));
            out.write(SEP);
            // Only one secret is stored: with no password file location the password goes in field
            // six; otherwise field six is left empty and the location goes in the last field.
            if (this.passwordFileLoc == null || this.passwordFileLoc.length() == 0) {
                out.write(obfuscatePassword(this.password));
            } else {
                out.write(""); //$NON-NLS-1$
            }
            out.write(SEP);
            // An empty id field is read back as a null id.
            if (repoId != null) {
                out.write(escape(repoId.getUuidValue(), ESCAPE_MAPPING, ESCAPE_CHAR));
            }
            out.write(SEP);
            if (userId != null) {
                out.write(escape(userId.getUuidValue(), ESCAPE_MAPPING, ESCAPE_CHAR));
            }
            out.write(SEP);
            out.write(escape(Boolean.toString(this.kerberos), ESCAPE_MAPPING, ESCAPE_CHAR));
            out.write(SEP);
            out.write(escape(Boolean.toString(this.integratedWindows), ESCAPE_MAPPING, ESCAPE_CHAR));
            out.write(SEP);
            if (this.passwordFileLoc != null && this.passwordFileLoc.length() > 0) {
                out.write(obfuscatePassword(this.passwordFileLoc));
            }
        }

        /**
         * Parses one line written by write. Throws IOException for fewer than four fields, which
         * load treats as a corrupt file, and FileSystemStatusException for an empty URL, which
         * load logs before skipping the line.
         */
        public static RepositoryRecord read(String line) throws IOException, FileSystemException {
            List<String> items = RepositoryRegistry.splitEscaped(line, ESCAPE_MAPPING, SEP, ESCAPE_CHAR);
            if (items.size() == 0) {
                return null;
            }

            // Example: "u,n,user" splits into three items and fails here.
            if (items.size() < 4) {
                throw new IOException(NLS.bind(Messages.RepositoryRegistry_2, Integer.valueOf(items.size()), line));			}

            String url = items.get(0);
            String nickname = items.get(1);
            String username = items.get(2);
            String obfuscatedPassword = null;
            String passLoc = null;
            String certLoc = null;
            boolean smartCard = false;
            boolean kerberos = false;
            boolean integratedWindows = false;
            String repoIdString = null;
            String userIdString = null;
            /*
             * Older registries have fewer items per line; each item is
             * identified by its position in the line.
             */
            if (items.size() == 4) {
                // There is no Cert location or anything else
                obfuscatedPassword = items.get(3);
            } else {
                // With five or more items, position three is the certificate location and the
                // password moves to position five. Example: "u,n,user,cert,true" gives smart card
                // true, no password and no ids.
                certLoc = items.get(3);
                if (items.size() > 4) {
                    // Boolean.valueOf returns true only for the text "true", ignoring case, so an
                    // empty or unknown field reads as false.
                    smartCard = Boolean.valueOf(items.get(4));
                }
                if (items.size() > 5) {
                    obfuscatedPassword = items.get(5);
                }
                if (items.size() > 6) {
                    repoIdString = items.get(6);
                }
                if (items.size() > 7) {
                    userIdString = items.get(7);
                }
                if (items.size() > 8) {
                    kerberos = Boolean.valueOf(items.get(8));
                }
                if (items.size() > 9) {
                    integratedWindows = Boolean.valueOf(items.get(9));
                }
                if (items.size() > 10) {
                    passLoc = items.get(10);
                }
            }

            // The URL is the one field that cannot be empty, since lookups by URL depend on it.
            if (url.length() == 0) {
                throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.RepositoryRegistry_3, line), null));
            }
            if (nickname.length() == 0) {
                nickname = null;
            }
            // Empty text fields become null, matching how write turns null into an empty field.
            if (username.length() == 0) {
                username = null;
            }
            String password = null;
            // An empty password field means no password was stored, so it is not passed to
            // decryption.
            if (obfuscatedPassword != null && obfuscatedPassword.length() > 0) {
                password = deobfuscatePassword(obfuscatedPassword);
            }
            String passwordFileLocation = null;
            // The password file location is stored encoded, so it is decoded the same way as a
            // password.
            if (passLoc != null && passLoc.length() > 0) {
                passwordFileLocation = deobfuscatePassword(passLoc);
            }
            if (certLoc != null && certLoc.length() == 0) {
                certLoc = null;
            }
            UUID repoId = null;
            if (repoIdString != null && repoIdString.length() > 0) {
                // UUID.valueOf parses the stored text produced by getUuidValue in write.
                repoId = UUID.valueOf(repoIdString);
            }
            UUID userId = null;
            if (userIdString != null && userIdString.length() > 0) {
                userId = UUID.valueOf(userIdString);
            }

            return new RepositoryRecord(url, nickname, username, password, passwordFileLocation, certLoc, smartCard, kerberos, integratedWindows, repoId, userId);
        }

        /**
         * Returns "" for a null password, which write stores as an empty field and read returns as
         * null. If encoding fails, the error is logged and "" is returned.
         */
        public static String obfuscatePassword(String password) {
            if (password == null) {
                return ""; //$NON-NLS-1$
            }
            // Password obfuscation is only obfuscation.  
            // It is not considered secure at all
            StringBuffer buf = new StringBuffer();
            buf.append('z');
            buf.append(password);
            try {
                byte [] bytes = ObfuscationHelper.encrypt(buf.toString().getBytes("UTF-8")); //$NON-NLS-1$
                return new String(bytes, "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
            } catch (GeneralSecurityException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
            }

            return ""; //$NON-NLS-1$
        }

        public static String deobfuscatePassword(String obfuscatedPassword) {
            String password;
            try {
                byte[] bytes = ObfuscationHelper.decrypt(obfuscatedPassword.getBytes("UTF-8")); //$NON-NLS-1$
                password = new String(bytes, "UTF-8"); //$NON-NLS-1$
                // An empty decrypted result has no prefix to strip, so null is returned instead of
                // calling substring.
                if (password.length() <= 0) {
                    return null;
                }
                return password.substring(1);
            } catch (UnsupportedEncodingException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
            } catch (GeneralSecurityException e) {
                LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
            }
            return null;
        }

        public boolean isIntegratedWindows() {
            return integratedWindows;
        }
    }

    private static final String FILE_FORMAT_MAGIC = "###"; //$NON-NLS-1$
    private static final String FILE_FORMAT_TYPE = "reporeg"; //$NON-NLS-1$
    private static final int FILE_FORMAT_VERSION = 0;
    /**
     * The first line of the file must begin with this text, "### reporeg 0"; save writes it and
     * consumePreamble checks it.
     */
    private static final String FILE_PREAMBLE = FILE_FORMAT_MAGIC + " " + FILE_FORMAT_TYPE + " " + FILE_FORMAT_VERSION; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * In-memory copy of the file's records in file order. save sets it to null after a failed
     * write; iterator checks for that.
     */
    private List<IRepositoryRecord> records = new LinkedList<IRepositoryRecord>();
    /**
     * Guards records and the cached file state across threads in this process; the file lock below
     * guards the file itself.
     */
    private final Object recordsLock = new Object();
    /**
     * Set once the file has been read; load clears it when the file's time or length differ from
     * the cached values.
     */
    private boolean loaded = false;

    public static final String REPOSITORIES_FILE_v2 = "repositories.txt"; //$NON-NLS-1$
    public static final String REPOSITORIES_FILE_v1 = "repositories"; //$NON-NLS-1$
    /**
     * Lock file placed next to the registry file, used by load, addRecord and removeRecord.
     */
    private static final String REPOSITORIES_FILE_LOCK = "repo.lck"; //$NON-NLS-1$
    /**
     * Passed to every lock.acquire call; load, addRecord and removeRecord throw
     * IllegalStateException if the lock is not granted.
     */
    private static final long LOCK_WAIT = 20000;
    private FilesystemLock lock = null;

    private final IPermissionUtil permUtils;
    /**
     * Modification time and length seen at the last read or write, used by load to detect changes
     * made by others.
     */
    private long repoFileLastModTime = 0;
    private long repoFileSize = 0;

    /**
     * The registry file; when null, nothing is read or written and the registry stays empty.
     */
    private final File recordFile;

    /**
     * Create a registry backed by the given file
     * @param root location of the file
     */
    public RepositoryRegistry(IPermissionUtil permissionUtils, File root) {
        this.permUtils = permissionUtils;
        this.recordFile = root;

        // No lock is created when there is no file to protect.
        if (recordFile != null) {
            lock = new FilesystemLock(new File(recordFile.getParentFile(), REPOSITORIES_FILE_LOCK));
        }

    }

    /**
     * Without a permission utility, save writes the file without first creating or securing its
     * parent directory and the file.
     */
    public RepositoryRegistry(File root) {
        this(null, root);
    }

    /**
     * Fills records from recordFile when it has never been read or has changed. shouldLock is
     * false when the caller already holds the file lock, as addRecord and removeRecord do. An
     * unopenable or missing file yields an empty list; an IOException while reading deletes the
     * file.
     */
    protected void load(boolean shouldLock) {
        if (recordFile == null) {
            this.records = Collections.emptyList();
            return;
        }

        // ensure that we reload record from the file if the file has
        // been modified
        if (loaded) {
            // A change in either modification time or length forces a re-read, so edits by other
            // registry instances are picked up.
            if (!(recordFile.lastModified() == repoFileLastModTime && recordFile.length() == repoFileSize)) {
                loaded = false;
            }
        }

        if (!loaded) {
            loaded = true;

            // loaded is set before the lock is taken, so a failed acquire throws without a retry
            // on the next call unless the file changes.
            if (shouldLock) {
                IStatus status = lock.acquire(LOCK_WAIT, null);
                if (!status.isOK()) {
                    throw new IllegalStateException("Could not acquire lock");
                }
            }

            try {
                // Converts an older file from the same directory only when the current file does
                // not exist yet.
                if (!this.recordFile.exists()) {
                    RepositoryRegistryImporter_v1.runImport(permUtils, recordFile.getParentFile());
                }

                BufferedReader reader = null;
                InputStream in;
                try {
                    in = new FileInputStream(recordFile);
                    // Reading uses UTF-8 to match the encoding save writes.
                    reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); //$NON-NLS-1$
                } catch (UnsupportedEncodingException e) {
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
                    this.records = new LinkedList<IRepositoryRecord>();
                    this.repoFileLastModTime = 0;
                    this.repoFileSize = 0;
                    return;
                } catch (FileNotFoundException e) {
                    // There is nothing in the file yet.
                    this.records = new LinkedList<IRepositoryRecord>();
                    this.repoFileLastModTime = 0;
                    this.repoFileSize = 0;
                    return;
                }
                // A fresh list is used so that a file that fails partway leaves no stale records
                // mixed in.
                this.records = new LinkedList<IRepositoryRecord>();

                boolean deleteFile = false;
                try {
                    // The first line must be the preamble; on a mismatch the method returns with
                    // an empty list, and the finally block still records the file's time and size.
                    String line = reader.readLine();
                    if (line != null) {
                        try {
                            consumePreamble(line);
                        } catch (FileSystemException e) {
                            // file format error
                            return;
                        }
                    }

                    // Lines beginning with "#" after trimming are skipped as comments.
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#")) { //$NON-NLS-1$
                            continue;
                        }

                        // A record with an empty URL is logged and skipped; the other lines still
                        // load.
                        try {
                            RepositoryRecord record = RepositoryRecord.read(line);
                            records.add(record);
                        } catch (FileSystemException e) {
                            LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.RepositoryRegistry_5, this.recordFile.getPath()), e));
                        }
                    }
                } catch (IOException e) {
                    // corrupt file -- remove it
                    deleteFile = true;
                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.RepositoryRegistry_6, this.recordFile.getPath()), e));
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                    // The cached time and size are taken after every read, so an unchanged file is
                    // not read again.
                    this.repoFileLastModTime = recordFile.lastModified();
                    this.repoFileSize = recordFile.length();

                    // After a corrupt read the file is deleted and the cache cleared, so the next
                    // load starts from an empty registry.
                    if (deleteFile) {
                        this.recordFile.delete();
                        this.records = new LinkedList<IRepositoryRecord>();
                        this.repoFileLastModTime = 0;
                        this.repoFileSize = 0;
                    }
                }


                // Runs only when setAllowMigrationForRepositoryId(true) was called and the file
                // was read without error.
                if (!deleteFile && allowResolutionOfRepoIds) {
                    // Records are only rewritten when the file can be written back.
                    if (recordFile.canWrite()) {
                        ArrayList<IRepositoryRecord> newRecs = new ArrayList<IRepositoryRecord>(records.size());
                        boolean modified = false;
                        /*
                         * Records after a record that has a userID will
                         * use that userID as the default.
                         */
                        UUID userId = null;
                        for (IRepositoryRecord rec : records) {
                            // The most recent user id seen in file order carries forward. Example:
                            // record A has user id U and record B has neither id, so B is
                            // rewritten with user id U.
                            if (rec.getUserId() != null) {
                                userId = rec.getUserId();
                            }
                            // Records that already have a repository id are kept unchanged, even
                            // when they lack a user id.
                            if (rec.getRepositoryId() == null) {
                                UUID repositoryId = RepositoryUtil.getRepositoryId(rec.getUrl());
                                // The record is kept unchanged when RepositoryUtil finds no
                                // repository id for its URL and no earlier record had a user id.
                                if (repositoryId == null && userId == null) {
                                    newRecs.add(rec);
                                    continue;
                                }
                                // A new record is built because RepositoryRecord fields are final;
                                // repositoryId may still be null here.
                                IRepositoryRecord toAdd = new RepositoryRecord(rec.getUrl(), rec.getNickname(), rec.getUsername(), rec.getPassword(), rec.getPasswordFileLocation(), rec.getCertficiateLocation(), rec.isSmartCard(), rec.isKerberos(), rec.isIntegratedWindows(), repositoryId, userId);
                                newRecs.add(toAdd);
                                modified = true;
                            } else {
                                newRecs.add(rec);
                            }
                        }

                        // The file is only written when at least one record was rebuilt.
                        if (modified) {
                            List<IRepositoryRecord> oldRecords = records;
                            records = newRecs;
                            try {
                                save();
                            } catch (FileSystemException err) {
                                // save sets records to null on failure, so the old list is put
                                // back and lookups keep working with the unconverted records.
                                records = oldRecords;
                            }
                        }
                    }
                }
            } finally {
                if (shouldLock) {
                    lock.release(null);
                }
            }
        }
    }

    /**
     * Two checks give two different warnings: one when the magic prefix is missing, and one when
     * the line has the prefix but not the full preamble, such as another version number.
     */
    private void consumePreamble(String line) throws FileSystemException {
        // error conditions:
        // 1. doesn't start with preamble
        // 2. it's not of this version
        if (!line.startsWith(FILE_FORMAT_MAGIC)) {
            // fail; has non-magic version
            throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.RepositoryRegistry_7, FILE_FORMAT_MAGIC, FILE_FORMAT_TYPE)));
        }
        // Example: "### reporeg 1" passes the first check but fails this one.
        if (!line.startsWith(getVersionString())) {
            // fail; bad version
            throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(Messages.RepositoryRegistry_8, FILE_FORMAT_VERSION)));
        }
    }

    /**
     * Returns the preamble that save writes and consumePreamble compares against.
     */
    private static String getVersionString() {
        return RepositoryRegistry.FILE_PREAMBLE;
    }

    /**
     * Rewrites the whole file: the preamble line, then one line per record. Each record must be a
     * RepositoryRecord, because it is cast to call write. With a null file nothing is written; a
     * null list with a real file is a programming error.
     */
    protected static void save(IPermissionUtil permUtils, File recordFile, List<IRepositoryRecord> records) throws FileSystemException {
        if (records == null && recordFile != null) {
            throw new IllegalStateException();
        }
        if (recordFile == null) {
            return;
        }
        
        // Reached only when recordFile is also null, after the early return above, so it has no
        // effect on writing.
        if (records == null) {
            records = Collections.emptyList();
        }
        // Parent directory and file are prepared before the file is opened, so their failures
        // surface as registry exceptions.
        secureFile(permUtils, recordFile);
        OutputStream fileStream = null;
        BufferedWriter out = null;
        try {
            fileStream = new FileOutputStream(recordFile);
            out = new BufferedWriter(new OutputStreamWriter(fileStream, "UTF-8")); //$NON-NLS-1$
            // The preamble goes first so that a later load accepts the file.
            out.write(getVersionString());
            out.newLine();
            // FileOutputStream truncates the file, so the records written here replace all
            // previous content.
            for (IRepositoryRecord record : records) {
                ((RepositoryRecord)record).write(out);
                out.newLine();
            }
        } catch (FileNotFoundException e) {
            // Failing to open the file for writing is reported as a misconfiguration rather than a
            // general failure.
            throw misconfiguredLocalFS(NLS.bind(Messages.RepositoryRegistry_10, recordFile.getAbsolutePath()));
        } catch (IOException e) {
            // Any other write error is wrapped with the file's path.
            throw failure(NLS.bind(Messages.RepositoryRegistry_11, recordFile.getAbsolutePath()), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Does nothing without a permission utility. Otherwise it has the utility create the parent
     * directory and then the file, mapping create or modify errors to
     * MisconfiguredFilesystemRegistryException and all other errors to FailureRegistryException.
     */
    private static void secureFile(IPermissionUtil permUtils, File recordFile) throws FileSystemException {
        if (permUtils == null) {
            // NOP execution
            return;
        }

        File parent = recordFile.getParentFile();
        // IPermissionUtil Handles recursion, but recordFile.getParent() might not exist at this point.
        try {
            // Canonical paths are passed, so relative paths or links are resolved before the
            // utility acts on them.
            permUtils.mkRoot(parent.getCanonicalPath());
        } catch (IPermissionUtil.CannotCreateException e) {
            throw misconfiguredLocalFS(NLS.bind(Messages.RepositoryRegistry_PARENT_CREATE_FAIL, recordFile.getAbsolutePath()));
        } catch (IPermissionUtil.CannotModifyException e) {
            throw misconfiguredLocalFS(NLS.bind(Messages.RepositoryRegistry_PARENT_MODIFY_FAIL, recordFile.getAbsolutePath()));
        } catch (IPermissionUtil.PermissionUtilsException e) {
            throw failure(NLS.bind(Messages.RepositoryRegistry_PARENT_BLANKET_FAIL, parent.getAbsolutePath()), e);
        } catch (InterruptedException e) {
            throw failure("Unexpected interruption", e); //$NON-NLS-1$
        } catch (IOException e) {
            throw failure(NLS.bind(Messages.RepositoryRegistry_CANNOT_FIND_PATH, parent.getPath()), e);
        }
        // A directory in place of the file is removed so the file can be created; File.delete only
        // removes an empty directory.
        if (recordFile.exists() && recordFile.isDirectory()) {
            recordFile.delete();
        }
        // In here, we have confirmed parent exists and recordFile is not a directory so we can try to create a file
        try {
            // The file is created here before save opens it for writing.
            permUtils.mkFile(recordFile.getCanonicalPath());
        } catch (IPermissionUtil.CannotCreateException e) {
            throw misconfiguredLocalFS(NLS.bind(Messages.RepositoryRegistry_FILE_CREATE_FAIL, recordFile.getAbsolutePath()));
        } catch (IPermissionUtil.CannotModifyException e) {
            throw misconfiguredLocalFS(NLS.bind(Messages.RepositoryRegistry_FILE_MODIFY_FAIL, recordFile.getAbsolutePath()));
        } catch (HardcodedPermissionUtils.MisbehavingScriptException e) {
            // The script's return code is put in the message, and no cause is attached.
            throw failure(NLS.bind(Messages.RepositoryRegistry_FILE_RETURNCODE_FAIL, recordFile.getAbsolutePath(), Integer.toString(e.getReturnValue())), null);
        } catch (IPermissionUtil.PermissionUtilsException e) {
            throw failure(NLS.bind(Messages.RepositoryRegistry_FILE_BLANKET_FAIL, recordFile.getAbsolutePath()), e);
        } catch (InterruptedException e) {
            throw failure("Unexpected interruption", e); //$NON-NLS-1$
        } catch (IOException e) {
            throw failure(NLS.bind(Messages.RepositoryRegistry_CANNOT_FIND_PATH, recordFile.getPath()), e);
        }
    }

    /**
     * Builds rather than throws, so callers write throw misconfiguredLocalFS(...).
     */
    private static FileSystemException misconfiguredLocalFS(String message) {
        return new MisconfiguredFilesystemRegistryException(message);
    }

    /**
     * Like misconfiguredLocalFS, builds the exception for the caller to throw.
     */
    private static FileSystemException failure(String message, Exception e) {
        return new FailureRegistryException(message, e);
    }

    /**
     * Returns the first record whose URL matches, treating a trailing slash as optional on both
     * sides; null when none does. A null URL is rejected.
     */
    public IRepositoryRecord getRecordByURL(String url) {
        if (url == null) {
            throw new IllegalArgumentException();
        }
        synchronized (recordsLock) {
            load(true);

            // Example: a request for "u" is compared as "u/" and so matches a stored "u/" or "u".
            if (!url.endsWith("/")) { //$NON-NLS-1$
                url = url + "/"; //$NON-NLS-1$
            }

            for (IRepositoryRecord rec : records) {
                String otherUrl = rec.getUrl();

                // Stored URLs are normalized the same way for comparison only; the record keeps
                // its original URL.
                if (!otherUrl.endsWith("/")) { //$NON-NLS-1$
                    otherUrl = otherUrl + "/"; //$NON-NLS-1$
                }
                if (url.equals(otherUrl)) {
                    return rec;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first record with exactly this nickname, compared case-sensitively; records
     * without a nickname never match.
     */
    public IRepositoryRecord getRecordByNickname(String nick) {
        if (nick == null) {
            throw new IllegalArgumentException();
        }

        synchronized (recordsLock) {
            load(true);
            for (IRepositoryRecord rec : records) {
                if (nick.equals(rec.getNickname())) {
                    return rec;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first record whose repository id equals the given one, or null.
     */
    public IRepositoryRecord getRecordByRepositoryId(UUID repoId) {
        if (repoId == null) {
            throw new IllegalArgumentException();
        }

        synchronized (recordsLock) {
            load(true);
            for (IRepositoryRecord rec : records) {
                if (repoId.equals(rec.getRepositoryId())) {
                    return rec;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first record whose user id equals the given one, or null.
     */
    public IRepositoryRecord getRecordByUserId(UUID userId) {
        if (userId == null) {
            throw new IllegalArgumentException();
        }

        synchronized (recordsLock) {
            load(true);
            for (IRepositoryRecord rec : records) {
                if (userId.equals(rec.getUserId())) {
                    return rec;
                }
            }
        }
        return null;
    }

    /**
     * Tries the text as a URL first and only then as a nickname, so a URL match wins over a record
     * whose nickname equals that text. A null argument is rejected by getRecordByURL.
     */
    public IRepositoryRecord getRecord(String urlOrNick) {
        IRepositoryRecord rec = null;
        synchronized (recordsLock) {
            // Both lookups synchronize on recordsLock again, which Java allows because monitors
            // are reentrant.
            rec = getRecordByURL(urlOrNick);
            if (rec != null) {
                return rec;
            }
            return getRecordByNickname(urlOrNick);
        }
    }

    /**
     * Adds a record with no password file, no certificate, no smart card and no repository id.
     */
    public IRepositoryRecord addRecord(String url, String nickname, String username, String password) throws FileSystemException {
        return addRecord(url, nickname, username, password, null, null, false);
    }

    public IRepositoryRecord addRecord(String url, String nickname, String username, String password, String passwordFileLoc, String certificateLoc, boolean smartCard) throws FileSystemException {
        return addRecord(url, nickname, username, password, passwordFileLoc, certificateLoc, smartCard, null);
    }

    public IRepositoryRecord addRecord(String url, String nickname, String username, String password, String passwordFileLoc, String certificateLoc, boolean smartCard, UUID repoId) throws FileSystemException {
        return addRecord(url, nickname, username, password, passwordFileLoc, certificateLoc, smartCard, false, false, repoId);
    }

    /**
     * The new record never has a user id; load can fill one in when migration is allowed.
     */
    public IRepositoryRecord addRecord(String url, String nickname, String username, String password, String passwordFileLoc, String certificateLoc, boolean smartCard, boolean kerberos, boolean integratedWindows, UUID repoId) throws FileSystemException {
        RepositoryRecord record = new RepositoryRecord(url, nickname, username, password, passwordFileLoc, certificateLoc, smartCard, kerberos, integratedWindows, repoId, null);
        return addRecord(record);
    }

    /**
     * Replaces every existing record that shares the new record's nickname, URL or repository id,
     * appends the new one and writes the file. Returns the result of the last lookup made: the
     * record matched by repository id when the new record has one, otherwise the record matched by
     * URL, or null.
     */
    public IRepositoryRecord addRecord(IRepositoryRecord record) throws FileSystemException {
        RepositoryRecord rec;
        synchronized (recordsLock) {
            IStatus status = lock.acquire(LOCK_WAIT, null);
            if (!status.isOK()) {
                throw new IllegalStateException("Could not acquire lock");
            }

            try {
                rec = null;

                // Loads without locking because the file lock is already held. The lookups below
                // call load(true), which only takes the lock again if the file has changed since
                // this load.
                load(false);

                // remove any equivalent entries (same URL, Nickname or repository id)
                // Only remove nicknames that exist because addRecord(RepositoryRecord)
                // can create records without nicknames
                if (record.getNickname() != null) {
                    // Nickname matching is skipped for records without a nickname, so unnamed
                    // records are not all replaced.
                    rec = (RepositoryRecord) getRecordByNickname(record.getNickname());
                    if (rec != null) {
                        records.remove(rec);
                    }
                }

                // getRecordByURL rejects a null URL, so the record must have one.
                rec = (RepositoryRecord) getRecordByURL(record.getUrl());
                if (rec != null) {
                    records.remove(rec);
                }

                // Repository id matching is done only when the new record has an id.
                if (record.getRepositoryId() != null) {
                    rec = (RepositoryRecord) getRecordByRepositoryId(record.getRepositoryId());
                    if (rec != null) {
                        records.remove(rec);
                    }
                }

                // The new record goes at the end, so later file-order lookups find earlier records
                // first.
                records.add(record);
                save();
            } finally {
                lock.release(null);
            }
        }

        // rec is assigned under the lock and returned after it is released.
        return rec;
    }

    /**
     * Removes the record stored under the given record's URL and also any record with the same
     * repository id, then writes the file even if nothing was removed.
     */
    public void removeRecord(IRepositoryRecord rec) throws FileSystemException {
        synchronized (recordsLock) {
            IStatus status = lock.acquire(LOCK_WAIT, null);
            if (!status.isOK()) {
                throw new IllegalStateException("Could not acquire lock");
            }

            try {
                // The file lock is already held, so load must not take it again.
                load(false);

                // remove any equivalent entries (same URL or repository id)
                IRepositoryRecord byUrl = (RepositoryRecord) getRecordByURL(rec.getUrl());
                // When found, the stored record replaces rec, so its own repository id is used for
                // the next lookup.
                if (byUrl != null) {
                    records.remove(byUrl);
                    rec = byUrl;
                }

                // A second record can share the repository id under a different URL; it is removed
                // too.
                if (rec.getRepositoryId() != null) {
                    rec = (RepositoryRecord) getRecordByRepositoryId(rec.getRepositoryId());
                    if (rec != null) {
                        records.remove(rec);
                    }
                }

                // The file is written even when nothing matched.
                save();
            } finally {
                lock.release(null);
            }
        }
    }

    /**
     * Writes records to recordFile and refreshes the cached time and size, so the next load does
     * not re-read this process's own write.
     */
    private void save() throws FileSystemException {
        try {
            save(permUtils, recordFile, records);
            // Without this update, load would see a changed file and read it back.
            this.repoFileLastModTime = this.recordFile.lastModified();
            this.repoFileSize = this.recordFile.length();
        } catch (FileSystemException e) {
            // Leaves records null after a failed write; iterator returns an empty iterator in that
            // state, and load's migration restores the previous list.
            records = null; //fail fast if it occurs again
            throw e;
        }
    }

    /**
     * The returned iterator walks the live list rather than a copy, and it is used outside
     * recordsLock.
     */
    public Iterator<IRepositoryRecord> iterator() {
        synchronized (recordsLock) {
            load(true);

            // records is null only after a failed save.
            if (records != null) {
                return records.iterator();
            }
        }

        return Collections.<IRepositoryRecord>emptyList().iterator();
    }

    /**
     * Writes each character with a mapping as the escape character followed by the mapped
     * character, and copies all others as they are. Example: "a\b" with a single backslash becomes
     * "a\\b".
     */
    private static String escape(String str, Map<Character, Character> toEscape, char escapeChar) {
        StringBuffer buf = new StringBuffer(str.length());
        for (char c : str.toCharArray()) {
            Character item = toEscape.get(c);
            if (item == null) {
                buf.append(c);
            } else {
                buf.append(escapeChar);
                buf.append(item.charValue());
            }
        }
        return buf.toString();
    }

    /**
     * Splits str on splitOn while treating an escaped separator as text. The escape character is
     * kept in the accumulated text so that unescape can decode the pair. Text after the last
     * separator becomes the final item, so an input without separators, even an empty one, gives
     * one item.
     */
    public static List<String> splitEscaped(String str, Map<Character, Character> toEscape, char splitOn, char escapeChar) {
        LinkedList<String> toReturn = new LinkedList<String>();
        StringBuffer accumulator = new StringBuffer(str.length());

        boolean isEscaped = false;

        for (char c : str.toCharArray()) {
            // The character after an escape is taken literally, so an escaped separator does not
            // end the item. Example: "a\,b,c" gives "a,b" and "c".
            if (isEscaped) {
                accumulator.append(c);
                isEscaped = false;
            } else if (c == escapeChar) {
                isEscaped = true;
                accumulator.append(c);
            } else if (c == splitOn) {
                // Each completed item is unescaped before it is stored.
                toReturn.add(unescape(accumulator.toString(), toEscape, escapeChar));
                accumulator = new StringBuffer(str.length());
            } else {
                accumulator.append(c);
            }
        }
        // The final item is added even when empty, so a line ending in a separator gives an empty
        // last item.
        toReturn.add(accumulator.toString());

        return toReturn;
    }

    /**
     * Decodes text made by escape, using a reverse map from the character after the escape to the
     * original character. Throws IllegalArgumentException if two mapped characters share a value,
     * or if an escape is followed by a character with no mapping.
     */
    public static String unescape(String str, Map<Character, Character> toEscape, char escapeChar) {
        StringBuffer buf = new StringBuffer(str.length());
        HashMap<Character, Character> escaped = new HashMap<Character, Character>();
        for (Map.Entry<Character, Character> entry : toEscape.entrySet()) {
            // Two entries with the same value would make decoding ambiguous.
            if (escaped.containsKey(entry.getValue())) {
                throw new IllegalArgumentException(NLS.bind(Messages.RepositoryRegistry_12, entry.getValue()));
            }
            escaped.put(entry.getValue(), entry.getKey());
        }

        boolean isEscaped = false;
        for (char c : str.toCharArray()) {
            Character item = Character.valueOf(c);
            // Example: a backslash followed by 'n' becomes a newline, and two backslashes become
            // one backslash.
            if (isEscaped) {
                if (!escaped.containsKey(Character.valueOf(item))) {
                    throw new IllegalArgumentException(NLS.bind(Messages.RepositoryRegistry_13, item));
                }
                buf.append(escaped.get(item));
                isEscaped = false;
            } else if (c == escapeChar) {
                isEscaped = true;
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * When true, load fills in missing repository and user ids and rewrites the file; the default
     * leaves records as read.
     */
    private boolean allowResolutionOfRepoIds = false;

    /**
     * Only the next load that reads the file is affected; records already loaded are not converted
     * until the file changes.
     */
    public void setAllowMigrationForRepositoryId(boolean allow) {
        allowResolutionOfRepoIds = allow;
    }
}

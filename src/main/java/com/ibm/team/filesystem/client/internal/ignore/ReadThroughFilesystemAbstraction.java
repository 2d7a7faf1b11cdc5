/*
 * Keeps the contents of ignore files in memory. read pulls a file's bytes from storage into a map
 * once and serves them from memory afterwards, write replaces only the in-memory bytes, and
 * copyToDisk later pushes every recorded file to storage, overwriting it or creating it. Date
 * stamps are synthetic: a file read from disk gets 0, and each write stamps one more than the
 * previous record's IDE stamp. exists and size fall back to the real shareable when the map has no
 * entry. The map is the lock for all access to it.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileOptions;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.operations.IgnoreFileAgeDBHM.DateStamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ReadThroughFilesystemAbstraction implements DefaultIgnoreProvider.IFilesystemAbstraction {

	/**
	 * Cached contents of one file, with the synthetic stamp given by read or write.
	 */
	private class FileRecord{		
		byte[] bytes;
		DateStamp lastModified;
		
		public FileRecord(byte[] b, DateStamp ts){
			bytes = b;
			lastModified = ts;
		}
	}
	
	private HashMap<IShareable, FileRecord> filesystem = 
		new HashMap<IShareable, ReadThroughFilesystemAbstraction.FileRecord>();

	public void copyToDisk(IProgressMonitor progress) throws FileSystemException {
		synchronized(filesystem){
			// Three ticks per file: building the options, the existence check, and the setContents
			// or create call.
			SubMonitor monitor = SubMonitor.convert(progress, filesystem.size()*3);		
			try{
				monitor.setTaskName(Messages.ReadThroughFilesystemAbstraction_STORE_PROGRESS);
				for(Map.Entry<IShareable, FileRecord> entry : filesystem.entrySet()){
					monitor.subTask(NLS.bind(Messages.ReadThroughFilesystemAbstraction_STORE_ITEM, entry.getKey().getLocalPath()));
										
					ByteArrayInputStream in = new ByteArrayInputStream(entry.getValue().bytes);
					IFileStorage store = ((IShareableInternal) entry.getKey()).getFileStorage();
					IFileOptions options = new FileOptions(false, (Shareable) entry.getKey(), monitor.newChild(1));
					// Existence is checked on the real storage: existing files are overwritten,
					// and the others are created. The map lock stays held for the whole flush, so
					// reads and writes wait until it ends.
					if (entry.getKey().exists(monitor.newChild(1))) {
						store.setContents(options, in, new Shed(null), monitor.newChild(1));
					} else {
						store.create(options, in, monitor.newChild(1));
					}
				}
			}
			finally {
				monitor.done();
			}
		}
	}

	
	/**
	 * Drains the whole stream in 1024-byte chunks; the input stream is not closed here, so callers
	 * close it.
	 */
	private static byte[] copyIntoByteArray(InputStream in) throws IOException{
		ByteArrayOutputStream store = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int bytesRead;
		try{
			while(true){
				bytesRead = in.read(data);
				if(bytesRead == -1) break;
				store.write(data, 0, bytesRead);
			}
		}finally{
			try{
				store.close();
			}catch(IOException e){
				//ignore
			}
		}
		return store.toByteArray();
	}

	@Override
	public boolean exists(IShareable file, IProgressMonitor monitor)
			throws FileSystemException {
		//Must check the filesystem as this filesystem may have not saved anything yet, it is just a read-through.
		synchronized(filesystem){
			// A file that has only been written in memory counts as existing, even if it is not on
			// disk yet.
			if(filesystem.containsKey(file))
				return true;
		}
		if(file.exists(monitor))
			return true;
		return false;
	}

	@Override
	public InputStream read(IShareable file, IProgressMonitor monitor)
			throws FileSystemException, IgnoreFileLoader.FileInaccessibleException {
		synchronized(filesystem){
			if(!filesystem.containsKey(file)){
				IFileStorage storage = ((Shareable)file).getFileStorage();
				
				SubMonitor progress = SubMonitor.convert(monitor, 3);
				// Returns null without adding an entry, so a later call checks the disk again.
				if(!file.exists(progress.newChild(1)))
					return null;
				
				IFileOptions options = new FileOptions(false, (Shareable) file, progress.newChild(1));
				InputStream inputStream = storage.getContents(options);
				try {
					// We got a new file, put it.	
					//This should be cached later, as we do not yet know how fresh this filesystem is, thus passing in the epoch as the ts.
					filesystem.put(file, new FileRecord(copyIntoByteArray(inputStream), new DateStamp(0, 0)));
				} catch (IOException e) {
					throw new FileSystemException(Messages.ReadThroughFilesystemAbstraction_EXCEPTION_READING + file.getLocalPath(), e);
				}finally{
					try{
						inputStream.close();
					}catch(IOException e){
						//ignore
					}
				}
			}
			// Each call gets a fresh stream over the same cached array.
			return new ByteArrayInputStream(
					filesystem.get(file).bytes); 
		}
	}

	@Override
	public void write(IShareable file, InputStream in, IProgressMonitor monitor)
			throws FileSystemException {
		synchronized(filesystem){
			FileRecord oldRecord = filesystem.get(file);
			try {
				// Example: a file read from disk has stamp 0, so the first write stamps it 1 and
				// the next write stamps it 2; a file with no record starts at 0.
				long time = (oldRecord == null) ? 0 : oldRecord.lastModified.ideTimeStamp+1;
				filesystem.put(file, 
						new FileRecord(copyIntoByteArray(in), 
								new DateStamp(time, time)));
			} catch (IOException e) {
				throw new FileSystemException(Messages.ReadThroughFilesystemAbstraction_EXCEPTION_WRITING + file.getLocalPath(), e);
			}finally{
				try{
					// The caller's stream is closed whether the copy succeeds or fails.
					in.close();
				}catch(IOException e){
					//ignore
				}
			}
		}
	}

	@Override
	public DateStamp lastModified(IShareable file) {
		FileRecord record;
		synchronized(filesystem){
			record = filesystem.get(file);
		}
		// Files that are not in the map report NULL_MOD, even if they exist on disk.
		return (record == null) ? NULL_MOD :
			record.lastModified;
	}

	@Override
	public long size(IShareable file, IProgressMonitor monitor) throws FileSystemException {
		FileRecord record;
		synchronized(filesystem){
			record = filesystem.get(file);
		}
		if(record == null){
			//don't download the file.
			long size = ((Shareable)file).getFileStorage().getSize(monitor);
			if(size == -1){
				return -2;
			}
			return size;
		}else{
			// Cached files report the in-memory byte length, so size checks see pending writes
			// before copyToDisk.
			return (long)record.bytes.length;
		}
	}
	
	@Override
	public Object clone(){
		// The clone starts empty; cached records and stamps are not carried over.
		return new ReadThroughFilesystemAbstraction();
	}

}

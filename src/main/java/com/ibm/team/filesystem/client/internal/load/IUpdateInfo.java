/*
 * Sorts the updates of a load by kind: ordered deletes; folder, link and file adds; folder, link
 * and file moves; and grouped modifies. It also answers whether an item in a component is moved or
 * deleted, and returns the updates that could not be accessed.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.List;

public interface IUpdateInfo {
    List<FileAreaUpdate> getOrderedDeletes();

    List<FileAreaUpdate> getFolderAdds();

    List<FileAreaUpdate> getLinkAdds();

    List<FileAreaUpdate> getFileAdds();

    List<FileAreaUpdate> getFolderMoves();

    List<FileAreaUpdate> getLinkMoves();

    List<FileAreaUpdate> getFileMoves();

    List<FileAreaUpdate> getGroupedModifies();

    boolean isMovedOrDeleted(IComponentHandle component, IVersionableHandle itemHandle);

    Collection<FileAreaUpdate> getInaccessibleUpdates();

}

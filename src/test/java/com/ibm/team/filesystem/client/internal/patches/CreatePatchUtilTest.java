/*
 * Builds patches from change sets with CreatePatchUtil.createPatch and checks the text: a header
 * of quoted records naming the change set, its items and their states, followed by unified diffs.
 * The helpers share a project, make one closed change set per edit, and turn chosen change sets
 * into patch text through a ChangeDescription and a snapshot of the workspace. The tests vary the
 * dilemma handler to show how non-text changes and gaps between change sets are decided.
 */
package com.ibm.team.filesystem.client.internal.patches;

import static com.ibm.team.filesystem.client.SandboxTestSupport.checkin;
import static com.ibm.team.filesystem.client.SandboxTestSupport.sandbox;
import static com.ibm.team.filesystem.client.SandboxTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.SiloedItemId;

public class CreatePatchUtilTest {
	/**
	 * An anonymous subclass with no overrides, so every dilemma gets the handler's default answer.
	 */
	private static final CreatePatchDilemmaHandler DEFAULT = new CreatePatchDilemmaHandler() {
	};

	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();
	/**
	 * Set by share and used by edit, so each test must call share first.
	 */
	private File root;

	/** Shares proj with the files (path, text, ...) and closes the share's change set; @return the share's change set */
	private IChangeSetHandle share(String... files) throws Exception {
		root = support.newFolder();
		// files holds pairs: index i is the path and i + 1 the text. For example, ("proj/a.txt",
		// "one\n", "proj/empty.txt", "") writes two files, the second of them empty.
		for (int i = 0; i < files.length; i += 2) {
			write(new File(root, files[i]), files[i + 1]);
		}
		List<IChangeSetHandle> changeSets = new ArrayList<>(support.share(sandbox(root), "proj").getCommittedChangeSets()); //$NON-NLS-1$
		// Closing the share's change set makes each later check-in start a new one, so every edit
		// gets a change set of its own.
		support.workspace.closeChangeSets(changeSets, null);
		// Only the first committed change set is returned and treated as the share's.
		return changeSets.get(0);
	}

	/** Writes the text to the file and checks it in, in a change set of its own; @return that change set */
	private IChangeSetHandle edit(String path, String text) throws Exception {
		write(new File(root, path), text);
		checkin(root, path);
		// Read right after the check-in, the component's current change set holds just this edit,
		// because the previous one was closed.
		IChangeSetHandle changeSet = support.workspace.getCurrentChangeSet(support.component);
		support.workspace.closeChangeSets(List.of(changeSet), null);
		return changeSet;
	}

	/** @return the patch of the change sets, with paths as in the workspace, as UTF-8 text */
	private String patch(CreatePatchDilemmaHandler handler, IChangeSetHandle... handles) throws Exception {
		// Complete items are fetched, because both the configuration change and the item ids in
		// the description are built from them.
		List<IChangeSet> changeSets = support.repo.itemManager().fetchCompleteItems(List.of(handles), 0, null);
		// The description's comment "edit" is the text the header's #comment record must show.
		ChangeDescription description = new ChangeDescription("edit", ItemId.create(support.component), changeSets.stream().map(ItemId::forItem).toList(), new Date(), List.of()); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CreatePatchUtil.createPatch(handler, out, ClientConfigurationChangeFactory.createChange(support.repo, changeSets, null), description,
				SnapshotId.getSnapshotId(support.repo, support.workspace.getResolvedWorkspace()).getSnapshot(null), "UTF-8", null); //$NON-NLS-1$
		// Decoded with the same UTF-8 encoding that was passed to createPatch.
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void patchOfAnEditIsAUnifiedDiffAfterTheHeaderNamingItsItems() throws Exception {
		share("proj/a.txt", "one\ntwo\nthree\n");
		IChangeSetHandle changeSet = edit("proj/a.txt", "one\n2\nthree\n");
		// The edit's only change supplies the file's item id and the before and after state ids
		// that the header records must name.
		IChange change = ((IChangeSet) support.repo.itemManager().fetchCompleteItem(changeSet, 0, null)).changes().get(0);
		String file = change.item().getItemId().getUuidValue();
		String patch = patch(DEFAULT, changeSet);
		// The header must begin in this order: prefix and version, the comment, then the change
		// set's id, each record ending in "\n".
		assertTrue(patch, patch.startsWith(CreatePatchUtil.PATCH_HEADER_PREFIX + " " + CreatePatchUtil.PATCH_HEADER_VERSION + "\n#comment: \"edit\"\n#changeset: \"" + changeSet.getItemId().getUuidValue() + "\"\n"));
		assertTrue(patch, patch.contains("\n#itemid: \"proj/a.txt\" \"" + file + "\" \"" + support.component.getItemId().getUuidValue() + "\"\n#item_type: \"" + file + "\" \"file\"\n"));
		assertTrue(patch, patch.contains("\n#before_state: \"proj/a.txt\" \"" + file + "\" \"" + change.beforeState().getStateId().getUuidValue() + "\"\n"));
		assertTrue(patch, patch.contains("\n#after_state: \"proj/a.txt\" \"" + file + "\" \"" + change.afterState().getStateId().getUuidValue() + "\"\n"));
		assertTrue(patch, patch.matches("(?s).*\n#\n--- proj/a\\.txt\t[^\n]+\n\\+\\+\\+ proj/a\\.txt\t[^\n]+\n@@ -1,3 \\+1,3 @@\n one\n-two\n\\+2\n three\n"));
	}

	/** New folders and empty files are told by records; a new file with content by a diff from nothing. */
	@Test
	public void patchOfNewItemsRecordsFoldersAndEmptyFilesAndDiffsTheOthers() throws Exception {
		// The share's own change set is patched, so it creates proj, a.txt and the empty
		// empty.txt.
		String patch = patch(DEFAULT, share("proj/a.txt", "one\n", "proj/empty.txt", ""));
		assertTrue(patch, patch.contains("\n#create_folder: \"proj\"\n"));
		assertTrue(patch, patch.contains("\n#createemptyfile: \"proj/empty.txt\"\n"));
		assertTrue(patch, patch.contains("\n--- /dev/null\n+++ proj/a.txt\t"));
		// A new one-line file is a hunk from zero lines to one: "@@ -0,0 +1,1 @@".
		assertTrue(patch, patch.endsWith("\n@@ -0,0 +1,1 @@\n+one\n"));
		// A diff for empty.txt would put "empty.txt" then a tab on a --- or +++ line; none may
		// appear.
		assertFalse(patch, patch.contains("empty.txt\t"));
	}

	@Test
	public void nonTextChangesAreLeftOutUnlessTheUserTakesThem() throws Exception {
		share("proj/a.bin", "one\n");
		IChangeSetHandle changeSet = edit("proj/a.bin", "two\n");
		String patch = patch(DEFAULT, changeSet);
		// With the default handler, the header still names the after state of a.bin, but the patch
		// ends at the "#" line with no diff.
		assertTrue(patch, patch.contains("\n#after_state: \"proj/a.bin\" "));
		assertTrue(patch, patch.endsWith("\n#\n"));
		patch = patch(new CreatePatchDilemmaHandler() {
			@Override
			public Collection<FileChange> nonTextChangesDetected(Collection<FileChange> nonTextChanges) {
				// Returning every non-text change hands them all back to be included, so the
				// one-line diff appears.
				return nonTextChanges;
			}
		}, changeSet);
		assertTrue(patch, patch.endsWith("\n@@ -1,1 +1,1 @@\n-one\n+two\n"));
	}

	/** Change sets with a gap between them give two changes of one file: the user decides. */
	@Test
	public void patchOverAGapFailsWhenTheUserSaysSo() throws Exception {
		share("proj/a.txt", "one\n");
		IChangeSetHandle first = edit("proj/a.txt", "two\n");
		// This middle change set is left out of the request, which leaves a gap between first and
		// third.
		edit("proj/a.txt", "three\n");
		IChangeSetHandle third = edit("proj/a.txt", "four\n");
		try {
			patch(new CreatePatchDilemmaHandler() {
				@Override
				public int handleConflictsAndGaps(Map<SiloedItemId, List<FileChange>> conflictsAndGaps) {
					// The map's first entry holds two changes of the same file, one from first and
					// one from third.
					assertEquals(2, conflictsAndGaps.values().iterator().next().size());
					// The answer 2 is what makes createPatch throw here.
					return 2;
				}
			}, first, third);
			// Reached only if createPatch returns normally.
			fail();
		} catch (TeamRepositoryException e) {
			assertEquals(Messages.CreatePatchUtil_0, e.getMessage());
		}
	}
}

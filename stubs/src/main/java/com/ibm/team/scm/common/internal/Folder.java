// Stand-in for the source-control common library: a folder state.
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IFolder;

public class Folder extends Versionable implements IFolder {
}

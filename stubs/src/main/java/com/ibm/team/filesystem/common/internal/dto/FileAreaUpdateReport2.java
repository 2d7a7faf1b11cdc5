// Stand-in for the file system common library: what to change on disk to bring loaded files up to date, as later servers send it.
package com.ibm.team.filesystem.common.internal.dto;

public class FileAreaUpdateReport2 extends FileAreaUpdateReport {
}

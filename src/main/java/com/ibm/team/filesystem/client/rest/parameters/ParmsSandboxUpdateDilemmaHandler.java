/*
 * Groups the backup and deleted-content dilemma handlers used for sandbox updates. validate checks
 * each handler only when it is set and passes its field name along.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;

public class ParmsSandboxUpdateDilemmaHandler implements IValidatingParameterWrapper {
    public ParmsBackupDilemmaHandler backupDilemmaHandler;
    public ParmsDeletedContentDilemmaHandler deletedContentDilemmaHandler;

    @Override
    public void validate(String path, Object... parms) {
        if (backupDilemmaHandler != null) {backupDilemmaHandler.validate(path, parms, "backupDilemmaHandler");}
        if (deletedContentDilemmaHandler != null) {deletedContentDilemmaHandler.validate(path, parms, "deletedContentDilemmaHandler");}
    }
}

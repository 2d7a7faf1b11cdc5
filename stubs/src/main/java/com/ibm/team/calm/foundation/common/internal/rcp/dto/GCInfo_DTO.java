// Stand-in for the lifecycle integration library: what a repository knows of its global configuration provider.
package com.ibm.team.calm.foundation.common.internal.rcp.dto;

public class GCInfo_DTO {
	private OslcDialog_DTO pickerDialog;

	/** @return the dialog picking a global configuration, or null */
	public OslcDialog_DTO getPickerDialog() {
		return pickerDialog;
	}

	public void setPickerDialog(OslcDialog_DTO pickerDialog) {
		this.pickerDialog = pickerDialog;
	}
}

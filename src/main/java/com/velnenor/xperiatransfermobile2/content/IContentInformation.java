/*
 * Type, selection and permission-denied members shared by content information classes.
 */
package com.velnenor.xperiatransfermobile2.content;

public interface IContentInformation {

    public Content getContentType();

    public void setSelectedForTransfer(boolean isSelectedForTransfer);

    public boolean isPermissionDenied();

    public void setPermissionDenied(boolean permissionDenied);
}

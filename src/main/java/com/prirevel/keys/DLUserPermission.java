package com.prirevel.keys;

/**
 * What the holder of a key may do with its device.
 */
public interface DLUserPermission {
    boolean getCanDelete();

    boolean canShare();

    boolean canLockConfigure();

    boolean canSeeLog();

    boolean canRemoteOperate();
}

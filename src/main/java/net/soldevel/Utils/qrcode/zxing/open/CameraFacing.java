/*
 * Names which way a camera faces: rear or front.
 */
package net.soldevel.Utils.qrcode.zxing.open;

public enum CameraFacing {
    BACK,
    FRONT,
}

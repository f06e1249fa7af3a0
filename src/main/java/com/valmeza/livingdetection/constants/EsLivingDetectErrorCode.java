package com.valmeza.livingdetection.constants;

/**
 * Outcome of a liveness step, as reported to EsLivingDetectCallback.
 */
public enum EsLivingDetectErrorCode {
    ELD_SUCCESS,
    ELD_FAILED,
    ELD_PARAME_ERROR,
    ELD_EXIT
}

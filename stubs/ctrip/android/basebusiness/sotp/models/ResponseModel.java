// Stand-in for the platform's service-call result: the code and message of a failed call.
package ctrip.android.basebusiness.sotp.models;

public class ResponseModel {
    private final int errorCode;
    private final String errorInfo;

    public ResponseModel(int errorCode, String errorInfo) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorInfo;
    }
}

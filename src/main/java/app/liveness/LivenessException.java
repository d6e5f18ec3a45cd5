/*
 * Checked exception for detection errors, built either from a message or from a numeric code
 * placed into the message.
 */
package app.liveness;

/**
 * 检测SDK抛出的异常，消息会以Toast提示给用户
 */
public class LivenessException extends Exception {

    public LivenessException(String message) {
        super(message);
    }

    /**
     * 以错误码构造，如初始化返回的非0结果
     */
    public LivenessException(int code) {
        super("live detect error code: " + code);
    }
}

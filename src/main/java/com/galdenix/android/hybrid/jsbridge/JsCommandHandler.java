/*
 * Base bridge handler that parses each page message as a JSON map and runs the close command
 * through the subclass hook. It always answers, with a ResponseBody whose code is SUCCESS or
 * UNKNOWN_COMMAND.
 */
package com.galdenix.android.hybrid.jsbridge;

import com.galdenix.android.hybrid.jsbridge.core.BridgeHandler;
import com.galdenix.android.hybrid.jsbridge.core.CallBackFunction;
import com.galdenix.android.hybrid.jsbridge.model.Code;
import com.galdenix.android.hybrid.jsbridge.model.ResponseBodyBuilder;
import com.galdenix.android.util.JsonUtils;

import java.util.Map;

/**
 * Runs the commands a page sends as {@code {"command": "..."}} and answers each with a
 * ResponseBody as JSON: "close" calls {@link #onCloseCalled()}; any other is an unknown command.
 */
public abstract class JsCommandHandler implements BridgeHandler {

    public static final String COMMAND_CLOSE = "close";

    @Override
    public void handler(String data, CallBackFunction function) {
        Map<?, ?> message = JsonUtils.fromJson(data, Map.class);
        // Unknown is the default, so a message that yields no map, lacks a command or names
        // another command gets code 1001.
        Code code = Code.UNKNOWN_COMMAND;
        if (message != null && COMMAND_CLOSE.equals(message.get("command"))) {
            onCloseCalled();
            code = Code.SUCCESS;
        }
        function.onCallBack(JsonUtils.toJson(ResponseBodyBuilder.aResponseBody().withCode(code).build()));
    }

    /**
     * The page asked to be closed.
     */
    protected abstract void onCloseCalled();
}

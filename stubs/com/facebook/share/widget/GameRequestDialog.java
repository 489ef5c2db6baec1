/*
 * Stand-in for the Facebook SDK's GameRequestDialog (Facebook's game request service is not
 * reachable here). Showing it starts the game request screen for result with the content it was
 * given; the answer, forwarded to the CallbackManager, reaches the registered callback.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookScreens;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    /** A sent request: its id and who it went to. */
    public static final class Result {
        final String requestId;
        final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }
    }

    private final Activity mActivity;

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(FacebookScreens.GAME_REQUEST_REQUEST_CODE, callback, new CallbackManager.SuccessReader<Result>() {
            @Override
            public Result read(Intent data) {
                return new Result(
                        data == null ? null : data.getStringExtra(FacebookScreens.EXTRA_REQUEST_ID),
                        data == null ? null : data.getStringArrayListExtra(FacebookScreens.EXTRA_RECIPIENTS));
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(FacebookScreens.GAME_REQUEST);
        intent.putExtra(FacebookScreens.EXTRA_TO, content.getTo());
        intent.putExtra(FacebookScreens.EXTRA_MESSAGE, content.getMessage());
        intent.putExtra(FacebookScreens.EXTRA_ACTION_TYPE, content.getActionType().name());
        intent.putExtra(FacebookScreens.EXTRA_OBJECT_ID, content.getObjectId());
        mActivity.startActivityForResult(intent, FacebookScreens.GAME_REQUEST_REQUEST_CODE);
    }
}

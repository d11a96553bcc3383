/*
 * Passes media events from MediaEventListener to a VideoPlayer and to the ad's PlaybackListener.
 * attachVideoView must run first with a container for a video ad, and until it has obtained the
 * player, onVideoEvent drops every event. The player handles each event first, by its code. The
 * event is then passed to dispatchProgress with the position, duration and mute flag read from the
 * extras, and dispatchProgress maps codes to listener callbacks.
 */
package com.bytedance.sdk.openadsdk.component.reward.media.controller;

import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.component.reward.media.MediaEventListener;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.model.VideoModel;
import com.bytedance.sdk.openadsdk.core.video.PlaybackListener;
import com.bytedance.sdk.openadsdk.core.video.VideoPlayer;
import com.bytedance.sdk.openadsdk.core.video.error.VideoErrorCode;

import org.json.JSONObject;

public class RewardVideoController implements MediaEventListener {
    private VideoPlayer videoPlayer;
    private AdModel adModel;


    public RewardVideoController(AdModel adModel) {
        this.adModel = adModel;
    }

    public void attachVideoView(ViewGroup container) {
        // Non-video ads or a null container leave the player unset. init runs on every call, but
        // the player is fetched only once.
        if (adModel.isVideoAd() && container != null) {
            if (videoPlayer == null) {
                videoPlayer = VideoPlayer.getInstance();
            }
            videoPlayer.init(container, adModel);
        }
    }

    @Override
    public void onVideoEvent(int event, JSONObject extras) {
        if (videoPlayer == null || adModel == null) {
            return;
        }
        final VideoModel videoModel = adModel.getVideoModel();
        PlaybackListener listener = videoModel == null ? null : videoModel.getPlaybackListener();
        long position = 0;
        long duration = 0;
        boolean muted = false;
        // Missing extras or params leave position and duration at 0 and muted false, and the
        // listener then receives those values.
        if (extras != null) {
            JSONObject params = extras.optJSONObject("params");
            if (params != null) {
                duration = params.optLong("video_duration", 0);
                muted = params.optBoolean("is_mute", false);
                position = params.optLong("current_position", 0);
            }
        }

        switch (event) {
            case 15:
                int newDuration;
                // Render type 7 takes the ad's video duration, and any other type takes its video
                // position. The value is divided by 1000 with integer division, so 15500 gives 15,
                // and a value of 0 or less sends false.
                if (adModel.getRenderType() == 7) {
                    newDuration = adModel.getVideoDuration();
                } else {
                    newDuration = adModel.getVideoPosition();
                }
                if (videoPlayer != null) {
                    videoPlayer.updateDuration(newDuration > 0, newDuration / 1000);
                }
                break;

            case 16:
                if (videoPlayer != null) {
                    videoPlayer.onPlayerState(duration, muted);
                }
                break;

            // Code 3 pauses the player here and also reaches onPause in dispatchProgress, while
            // code 16 updates the player only and has no listener case.
            case 3:
                if (videoPlayer != null) {
                    videoPlayer.pause();
                }
                break;

            case 17:
                if (videoPlayer != null) {
                    videoPlayer.play();
                }
                break;

            default:
                if (videoPlayer != null) {
                    videoPlayer.onEvent(event);
                }
                break;
        }

        // Runs after the player switch for every event, including those the player already
        // handled.
        dispatchProgress(event, listener, position, duration, muted);
    }

    private void dispatchProgress(int playState, PlaybackListener playbackListener, long position, long duration, boolean isMute) {
        // Ads without a video model or listener get no callbacks, and codes with no case below are
        // ignored.
        if (playbackListener == null) {
            return;
        }
        switch (playState) {
            case 0:
                playbackListener.onStart(position);
                break;
            case 1:
                playbackListener.onStop(position);
                break;
            case 3:
                playbackListener.onPause(position);
                break;
            case 12:
                // For code 12 the is_mute flag picks the callback: true calls onSkipClick, false
                // calls onSkip.
                if (isMute) {
                    playbackListener.onSkipClick(position);
                } else {
                    playbackListener.onSkip(position);
                }
                break;
            case 9:
                playbackListener.onRefresh(position);
                break;
            case 13:
                playbackListener.onProgress(position);
                break;
            case 2:
                // Code 2 fires both completion callbacks, in this order.
                playbackListener.onComplete(position);
                playbackListener.onCompleteNotify(position);
                break;
            case 14:
                playbackListener.onError(VideoErrorCode.GENERAL_LINEAR_AD_ERROR);
                break;
            // These codes go through one generic callback, which also receives the code and the
            // duration.
            case 6:
            case 7:
            case 8:
            case 15:
                playbackListener.onPlaybackEvent(playState, position, duration);
                break;
        }
    }


}

/*
 * Replaces the saved sniff-and-tell configuration with one built from this action's fields and
 * schedules the special sleeping alarm for "sleep_before_range_time". It then stamps the survey
 * time, saves the config and increments the range counter in State.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.log.Log;

import java.util.Date;

import org.json.JSONObject;

/**
 * Stores a new sniff-and-tell configuration and schedules the special sleeping timer.
 */
public class SATConfigActionHandler extends ActionHandler {
    private static String TAG = "inmarket."+ SATConfigActionHandler.class.getSimpleName();

    private Context configContext = null;

    public SATConfigActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        configContext = context.androidContext();
        Config mConfig = Config.load(configContext);
        // A new object replaces the stored one whole, so any field not set here takes
        // SniffAndTellConfig's default value.
        SniffAndTellConfig sntConfig = new SniffAndTellConfig();
        // Defaults to 0 when absent. The cast keeps only the low 32 bits, so values beyond the int
        // range wrap around.
        int sleep_duration = (int)this.config.optLong("sleep_before_range_time", 0);
        //  now we need to set alarm for next resume scan time

        Log.PUB_INFO.i("inmarket.M2M", "static startSleeping() SPECIAL entered for " + configContext.getPackageName() + " for " +LocationFixService.currentSleepInterval + " with " + sleep_duration);
        // The alarm is scheduled before the config is saved, using the same value that is stored
        // as the sleep interval below.
        IBeaconConsumerService.AlarmManagerSchedulerAndReceiver.schedule(configContext, IBeaconConsumerService.SPECIAL_SLEEPING_TIMER_ACTION, sleep_duration);
        sntConfig.setRange_for_next_notify_wild(this.config.optLong("next_range_time", 0));
        sntConfig.setSleep_for_next_notify_wild(this.config.optLong("sleep_before_range_time", 0));
        sntConfig.setSurvey_id(this.config.optString("survey_id", null));

        Date now = new Date();
        // Milliseconds since the epoch, unlike the seconds value that the queue handler writes
        // into its action's timestamp.
        sntConfig.setSurveyTimesatamp(now.getTime());

        mConfig.setSniffAndTellConfig(sntConfig);

        mConfig.save();
        State.singleton().incrementRangeNum();
    }

}

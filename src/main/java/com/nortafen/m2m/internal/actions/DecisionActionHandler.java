/*
 * Schedules an advertiser decision network task after the configured delay. The task is flagged
 * with whether State currently has a publisher link, publisher notification text, and ad
 * notifications enabled.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;

import org.json.JSONObject;

/**
 * Action handler for decisions.
 * 
 */
public class DecisionActionHandler extends ActionHandler {

  private static String TAG = DecisionActionHandler.class.getSimpleName();

  public DecisionActionHandler(JSONObject config) {
    super(config);
  }

  @Override
  protected void handle(ActionHandlerContext context) {
    // Defaults to 0 when "delay" is absent; the value is narrowed to int when scheduled.
    long delay = config.optLong("delay");

    AdvertiserDecisionNetTask aNPT = new AdvertiserDecisionNetTask();

    // Each flag is true when State holds a value for it, so the task knows which follow-ups are
    // available.
    aNPT.publisherLink = State.singleton().getPublisherLink() == null ? false : true;
    aNPT.publisherPush = State.singleton().getPublisherNotify() == null ? false : true;
    aNPT.advertiserPush = State.singleton().isAdNotify();

    ExecutorUtil.executeTask(aNPT, (int) delay);
  }
}

package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.log.Log;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class for all action handlers.
 */
public abstract class ActionHandler implements Runnable, Callable<Void> {

  protected JSONObject config;
  private ActionHandlerContext context;

  /**
   * Creates an instance of ActionHandler with the provided config
   */
  public ActionHandler(JSONObject config) {
    super();
    this.config = config;
  }

  /**
   * Returns the first entry of m2mConfig's "data"."actions" array whose "type" matches
   * actionType's JSON name, ignoring case. Returns null when no entry matches or there is no such
   * array.
   */
  public static JSONObject findAction(Type actionType, JSONObject m2mConfig) throws JSONException {
    JSONObject dataObj = m2mConfig.optJSONObject("data");
    JSONArray actions = dataObj == null ? null : dataObj.optJSONArray("actions");

    for (int i = 0; actions != null && i < actions.length(); i++) {
      JSONObject action = actions.getJSONObject(i);
      if (action.optString("type").equalsIgnoreCase(actionType.jsonName)) {
        return action;
      }
    }

    return null;
  }

  /**
   * Runs the handler so that it can also be submitted as a Callable.
   */
  @Override
  public Void call() {
    run();
    return null;
  }

  /**
   * By default an ActionHandler can be run at any time. Subclasses override this method to provide
   * handler-specific checks that should be made before running.
   * 
   * @param context The ActionHandlerContext that is about to be used if this method returns true.
   * @return true if it's appropriate to run this handler given the current system state.
   */
  public boolean canRun(ActionHandlerContext context) {
    return true;
  }

  // This is the minimum required method that must be implemented by class children.
  protected abstract void handle(ActionHandlerContext context);

  @Override
  public void run() {
    // Hands handle() whatever setContext() last stored, so setContext() has to be called before
    // the handler is run or submitted; otherwise handle() receives null.
    handle(context);
  }

  /**
   * Returns this so the context can be set inline before the handler is submitted.
   */
  public ActionHandler setContext(ActionHandlerContext context) {
    this.context = context;
    return this;
  }

  /** The possible ActionHandler types */
  public enum Type {
    /**
     * Each jsonName is what the "type" field must equal in factoryObject(). Each handler class
     * needs a public constructor taking a JSONObject, or this enum fails to initialize.
     */
    AD_DEEPLINK("ad_deeplink", AdDeepLinkActionHandler.class), LOCAL_PUSH("local_push",
        LocalPushActionHandler.class), PUB_PUSH("pub_push", PublisherPushActionHandler.class), PUB_LINK(
        "pub_link", PublisherLinkActionHandler.class), QUEUE_INTERSTIIAL("queue_interstitial",
        QueueInterstitialActionHandler.class), DISPLAY_INTERSTITIAL("display_interstitial",
        DisplayInterstitialActionHandler.class), STRATEGY_SWITCH("strategy_switch",
        StrategyActionHandler.class), CONFIG_SWITCH("config", ConfigActionHandler.class), SAT_CONFIG(
        "sniff-and-tell", SATConfigActionHandler.class), DECISION("decide", DecisionActionHandler.class), DETECTION_NOTIFY(
        "detection-notify", DetectionNotifyActionHandler.class),;

    /**
     * Accepts a JSONArray or a single JSONObject and always returns a list, possibly empty. Any
     * other input, including null, ends in an exception.
     */
    public static List<ActionHandler> factory(Object object) throws ActionHandlerFactoryException {
      List<ActionHandler> actionHandlers = null;
      if (object instanceof JSONArray) {
        actionHandlers = factoryArray((JSONArray) object);
      }
      else if (object instanceof JSONObject) {
        actionHandlers = new LinkedList<ActionHandler>();
        ActionHandler actionHandler = factoryObject((JSONObject) object);
        if (actionHandler != null) {
          actionHandlers.add(actionHandler);
        }
      }
      else {
        throw new ActionHandlerFactoryException("Unrecognized input class: "
            + object.getClass().getCanonicalName() + ", expecting a JSONObject or a JSONArray");
      }
      return actionHandlers;
    }

    /**
     * Entries with no type or an unknown type are skipped, so the list can be shorter than the
     * array. An element that is not an object aborts the whole array.
     */
    public static List<ActionHandler> factoryArray(JSONArray object) throws ActionHandlerFactoryException {
      List<ActionHandler> actionHandlers = new LinkedList<ActionHandler>();

      try {
        int length = object.length();
        for (int i = 0; i < length; ++i) {
          ActionHandler actionHandler = factoryObject(object.getJSONObject(i));
          if (actionHandler != null) {
            actionHandlers.add(actionHandler);
          }
        }
      }
      catch (JSONException e) {
        throw new ActionHandlerFactoryException(e);
      }

      return actionHandlers;
    }

    /**
     * Returns null when "type" is missing, empty or unknown; unknown types are also logged. Any
     * failure while constructing the handler is wrapped in ActionHandlerFactoryException.
     */
    public static ActionHandler factoryObject(JSONObject object) throws ActionHandlerFactoryException {
      ActionHandler ahandler = null;

      try {
        String type = object.optString("type");
        if (type.length() != 0) {

          boolean found = false;
          for (ActionHandler.Type atype : ActionHandler.Type.values()) {
            // This match is case-sensitive, unlike findAction(); the first constant with that name
            // wins.
            if (type.equals(atype.jsonName)) {
              ahandler = atype.constructor.newInstance(object);
              found = true;
              break;
            }
          }

          if (!found) {
            Log.w(TAG, "ActionHandler of type \"" + type + "\" is unrecognized");
          }
        }
      }
      catch (Exception e) {
        throw new ActionHandlerFactoryException(e);
      }

      return ahandler;
    }

    public final String jsonName;
    public final Class<? extends ActionHandler> handlerClass;
    public final Constructor<? extends ActionHandler> constructor;

    private static final String TAG = "inmarket.ActionHandler";

    /**
     * The JSONObject constructor is looked up once per constant. If it is missing, the
     * RuntimeException surfaces while the enum is being initialized, which makes the whole enum
     * unusable.
     */
    Type(String name, Class<? extends ActionHandler> handler) {
      this.jsonName = name;
      this.handlerClass = handler;
      Log.v(TAG, "in ActionHandler$Type::Type(), creating " + name);
      try {
        this.constructor = handler.getConstructor(JSONObject.class);
        Log.v(TAG, "in ActionHandler$Type::Type(), created " + name);
      } catch (NoSuchMethodException e) {
        Log.e(TAG, "Unable to get the constructor for " + name, e);
        throw new RuntimeException(e);
      }
    }
  }
}

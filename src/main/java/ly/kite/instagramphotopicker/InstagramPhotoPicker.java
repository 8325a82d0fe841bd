package ly.kite.instagramphotopicker;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import java.util.List;

///// Class Declaration /////

/*****************************************************
 *
 * This class provides a static interface to use the
 * Instagram photo picker.
 *
 *****************************************************/
public class InstagramPhotoPicker
  {
  ////////// Static Constant(s) //////////

  @SuppressWarnings("unused")
  private static final String  LOG_TAG                          = "InstagramPhotoPicker";


  /**
   * The result object in the received intent is a list of selected photos.
   */
  public static final String   EXTRA_SELECTED_PHOTOS            = "ly.kite.instagramphotopicker.EXTRA_SELECTED_PHOTOS";


  ////////// Static Method(s) //////////

  /*****************************************************
   *
   * Starts the photo picker for a result.
   *
   *****************************************************/
  public static void startPhotoPickerForResult( Fragment fragment, String instagramLoginAppID, String instagramLoginCallbackURI, int requestCode, int imageLimit )
    {
    // Takes the framework android.app.Fragment, not a support-library one, so a support fragment
    // cannot be passed here. All five arguments are handed to the activity unchanged.
    InstagramPhotoPickerActivity.startForResult( fragment, instagramLoginAppID, instagramLoginCallbackURI, requestCode, imageLimit );
    }


  /*****************************************************
   *
   * Returns the photos chosen when receiving a result from
   * startPhotoPickerForResult().
   *
   *****************************************************/
  public static List<String> getResultPhotos( Intent resultIntent )
    {
    // Only meaningful for the intent delivered back for the request code given to
    // startPhotoPickerForResult(); the caller should match that code before calling this.
    return ( InstagramPhotoPickerActivity.getImageURLListFromResult( resultIntent ) );
    }


  /*****************************************************
   *
   * Ends the current customer's session. This will clear their
   * access token.
   *
   * This should be called from your app when you know a user
   * has ended their session with your app.
   *
   *****************************************************/
  public static void endCustomerSession( Context context )
    {
    // Needs only a Context, so it can be called from anywhere in the app, even while no picker
    // screen is open.
    InstagramAgent.clearAccessToken( context );
    }

  }

/*
 * Binds MainActivity's header, popup and sign-in views by id from a source view and assigns them
 * to the activity's fields, then loads two strings from the source view's resources. unbind nulls
 * the view fields and clears the target, so a second call throws. The two string fields are left
 * as they were set.
 */
package za.co.melrilor.sos.activities;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.login.widget.LoginButton;

import za.co.melrilor.sos.R;
import za.co.melrilor.sos.ui.TextViewPlus;

public class MainActivity_ViewBinding implements Unbinder
{
	/**
	 * Null after unbind, which is how a repeated unbind is detected.
	 */
	private MainActivity target;

	@UiThread
	public MainActivity_ViewBinding(MainActivity target)
	{
		// Binds against the activity's window decor view, so the activity's layout must already be
		// set for the required lookups to succeed.
		this(target,
			 target.getWindow().getDecorView());
	}

	@UiThread
	public MainActivity_ViewBinding(MainActivity target, View source)
	{
		this.target = target;

		// Each lookup passes its field description, so a missing or wrongly typed view raises an
		// error that names that field.
		target.tvHeaderSos = Utils.findRequiredViewAsType(source,
														  R.id.tv_header_sos,
														  "field 'tvHeaderSos'",
														  TextViewPlus.class);
		target.tvHeaderFnm = Utils.findRequiredViewAsType(source,
														  R.id.tv_header_fnm,
														  "field 'tvHeaderFnm'",
														  TextViewPlus.class);
		target.tvHeaderJourney = Utils.findRequiredViewAsType(source,
															  R.id.tv_header_journey,
															  "field 'tvHeaderJourney'",
															  TextViewPlus.class);
		target.popup = Utils.findRequiredView(source,
											  R.id.v_popup,
											  "field 'popup'");
		target.signInMobileButton = Utils.findRequiredViewAsType(source,
																 R.id.button_sign_in_mobile,
																 "field 'signInMobileButton'",
																 AppCompatButton.class);
		target.facebookButton = Utils.findRequiredViewAsType(source,
															 R.id.button_facebook_login,
															 "field 'facebookButton'",
															 LoginButton.class);
		target.closePopup = Utils.findRequiredViewAsType(source,
														 R.id.button_popup_close,
														 "field 'closePopup'",
														 ImageButton.class);
		target.popupBackgroundSwitcher = Utils.findRequiredViewAsType(source,
																	  R.id.switcher_popup_background,
																	  "field 'popupBackgroundSwitcher'",
																	  ViewSwitcher.class);
		target.popupBackground0 = Utils.findRequiredViewAsType(source,
															   R.id.iv_popup_background_0,
															   "field 'popupBackground0'",
															   ImageView.class);
		target.popupBackground1 = Utils.findRequiredViewAsType(source,
															   R.id.iv_popup_background_1,
															   "field 'popupBackground1'",
															   ImageView.class);
		target.signInBar = Utils.findRequiredView(source,
												  R.id.v_sign_in_bar,
												  "field 'signInBar'");
		target.announcementBar = Utils.findRequiredView(source,
														R.id.v_announcement_bar,
														"field 'announcementBar'");

		// Taken from the source view's context, so the strings follow that context's
		// configuration.
		Resources resources = source.getContext().getResources();
		target.signInWithMobileString = resources.getString(R.string.sign_in_mobile);
		target.finishSignInString = resources.getString(R.string.sign_in_finish);
	}

	@CallSuper
	@Override
	public void unbind()
	{
		MainActivity target = this.target;
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		// The target is cleared before the fields are nulled, so any later unbind call hits the
		// exception above.
		this.target = null;

		target.tvHeaderSos = null;
		target.tvHeaderFnm = null;
		target.tvHeaderJourney = null;
		target.popup = null;
		target.signInMobileButton = null;
		target.facebookButton = null;
		target.closePopup = null;
		target.popupBackgroundSwitcher = null;
		target.popupBackground0 = null;
		target.popupBackground1 = null;
		target.signInBar = null;
		target.announcementBar = null;
	}
}

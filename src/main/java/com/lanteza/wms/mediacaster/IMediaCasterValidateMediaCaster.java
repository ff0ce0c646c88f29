package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * IMediaCasterValidateMediaCaster: the application's check of its media casters in each
 * watchdog round: whether a caster is still good and whether it may be reset.
 */
public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	/**
	 * Returns whether the caster is still good in this watchdog round.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
	/**
	 * Returns whether the caster may be reset.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}

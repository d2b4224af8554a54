/*
 * Registers two hooks with the OSGi base adaptor: an adaptor hook and a bundle file factory hook.
 * Constructing the configurator first tries to load the native loader library.
 */
package com.cylavel.base.loader;

import com.cylavel.base.loader.hook.BundlesInfoAdaptorHook;
import com.cylavel.base.loader.hook.EncryptedBundleFileFactoryHook;

import org.eclipse.osgi.baseadaptor.HookConfigurator;
import org.eclipse.osgi.baseadaptor.HookRegistry;

public class LoaderHookConfigurator implements HookConfigurator
{
	/* (non-Javadoc)
	 * @see org.eclipse.osgi.baseadaptor.HookConfigurator#addHooks(org.eclipse.osgi.baseadaptor.HookRegistry)
	 */
	@Override
	public void addHooks(HookRegistry hookRegistry)
	{
		hookRegistry.addAdaptorHook(new BundlesInfoAdaptorHook());
		hookRegistry.addBundleFileFactoryHook(new EncryptedBundleFileFactoryHook());
	}
	
	public LoaderHookConfigurator()
	{
		NativeLoader.init();
	}	
}

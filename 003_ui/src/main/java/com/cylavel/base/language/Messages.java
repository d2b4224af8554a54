package com.cylavel.base.language;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the UI controls, read from messages.properties beside this class.
 */
public class Messages extends NLS
{
	private static final String BUNDLE_NAME = "com.cylavel.base.language.messages"; //$NON-NLS-1$
	public static String NewCollapsibleButtons_Field1;
	public static String NewCollapsibleButtons_Field2;
	static
	{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages()
	{
	}
}

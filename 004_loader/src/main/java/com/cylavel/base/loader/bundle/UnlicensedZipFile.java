/*
 * Presents a bundle archive as a stripped, unlicensed copy. The constructor reads the manifest and
 * three properties files through the superclass, puts UNLICENSED_TEXT in front of the bundle name,
 * and removes the manifest headers that control code loading, activation and dependencies. It then
 * sets Bundle-Licensed to false and keeps the re-serialized bytes. After construction only those
 * up to four entries are visible: getEntry, entries, stream and size all serve them from memory,
 * and getInputStream accepts only entries this class created. Classes and other resources of the
 * underlying archive are never returned.
 */
package com.cylavel.base.loader.bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class UnlicensedZipFile extends EncryptedZipFile {
	
	/**
	 * Entry whose bytes live in memory; both size and compressed size report the array length
	 * because the content is held uncompressed.
	 */
	private class UnlicensedZipEntry extends ZipEntry {
		
		byte[] content;
		
		public UnlicensedZipEntry(String name, byte[] content) {
			super(name);
			this.content = content;
		}
		
		@Override
		public long getSize() {
			return content.length;
		}
		
		@Override
		public long getCompressedSize() {
			return content.length;
		}
		
		public byte[] getContent() {
			return content;
		}
	}

	/**
	 * Wraps a fixed entry list so one object serves as the Enumeration for entries() and the
	 * Iterator for stream(); both views advance the same single iterator, so it can be walked only
	 * once.
	 */
	private class UnlicensedZipEntryIterator implements Enumeration<ZipEntry>, Iterator<ZipEntry> {
		private List<UnlicensedZipEntry> entries;
		private Iterator<UnlicensedZipEntry> iterator;
		
		public UnlicensedZipEntryIterator(List<UnlicensedZipEntry> entries) {
			this.entries = entries;
			this.iterator = entries.iterator();
		}
		
		/**
		 * Counts the whole list, not the entries still left; stream() uses it as the spliterator's
		 * exact size.
		 */
		public int size() {
			return entries.size();
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public ZipEntry next() {
			return iterator.next();
		}

		@Override
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}
	
		@Override
		public ZipEntry nextElement() {
			return iterator.next();
		}
	}
		
	private final static String ENTRY_MANIFEST = "META-INF/MANIFEST.MF";
	private final static String ENTRY_PLUGIN_PROPERTIES = "plugin.properties";
	private final static String ENTRY_L10N_PROPERTIES = "OSGI-INF/l10n/bundle.properties";
	private final static String ENTRY_L10N_EN_PROPERTIES = "OSGI-INF/l10n/bundle_en.properties";
	private final static String BUNDLE_NAME = "Bundle-Name";
	private final static String UNLICENSED_TEXT = "[unlizenziert] ";

	private final static String BUNDLE_LICENSED = "Bundle-Licensed";

	/**
	 * Re-serialized bytes of each rewritten entry; null when the archive has no such entry, which
	 * makes getEntry report it as absent.
	 */
	private byte[] manifestContent;
	private byte[] pluginPropsContent;
	private byte[] l10nPluginPropsContent;
	private byte[] l10nEnPluginPropsContent;

	public UnlicensedZipFile(File file) throws ZipException, IOException {
		super(file);
		
		// Lookups go to super because this class's getEntry only serves the cached bytes, which
		// are still null at this point.
		ZipEntry manifestEntry = super.getEntry(ENTRY_MANIFEST);
		ZipEntry pluginPropsEntry = super.getEntry(ENTRY_PLUGIN_PROPERTIES);
		ZipEntry l10nPluginPropsEntry = super.getEntry(ENTRY_L10N_PROPERTIES);
		ZipEntry l10nEnPluginPropsEntry = super.getEntry(ENTRY_L10N_EN_PROPERTIES);
		
		// Empty Manifest and Properties objects stand in for missing entries, so the later steps
		// need no null checks.
		Manifest manifest = new Manifest();
		if(manifestEntry != null) {
			InputStream manifestStream = super.getInputStream(manifestEntry);
			if(manifestStream != null) {
				manifest.read(manifestStream);
				manifestStream.close();
			}
		}
		Properties pluginProps = new Properties();
		if(pluginPropsEntry != null) {
			InputStream propertiesStream = super.getInputStream(pluginPropsEntry);
			if(propertiesStream != null) {
				pluginProps.load(propertiesStream);
				propertiesStream.close();
			}
		}
		Properties l10nPluginProps = new Properties();
		if(l10nPluginPropsEntry != null) {
			InputStream propertiesStream = super.getInputStream(l10nPluginPropsEntry);
			if(propertiesStream != null) {
				l10nPluginProps.load(propertiesStream);
				propertiesStream.close();
			}
		}
		Properties l10nEnPluginProps = new Properties();
		if(l10nEnPluginPropsEntry != null) {
			InputStream propertiesStream = super.getInputStream(l10nEnPluginPropsEntry);
			if(propertiesStream != null) {
				l10nEnPluginProps.load(propertiesStream);
				propertiesStream.close();
			}
		}
		
		// The name is adjusted on the parsed objects before anything is serialized, so the prefix
		// ends up in the stored bytes.
		adjustBundleName(manifest, pluginProps, l10nPluginProps, l10nEnPluginProps);
		removeUnallowedManifestContent(manifest);
		
		Attributes mainAttributes = manifest.getMainAttributes();
		// Added after the removal pass, so the marker always ends up in the written manifest.
		mainAttributes.putValue(BUNDLE_LICENSED, Boolean.FALSE.toString());
		
		// Only entries present in the archive are written back; a missing manifest stays missing
		// even though a manifest object was built.
		if(manifestEntry != null) {
			// The size is only an initial capacity hint: for example, a 400-byte manifest plus the
			// 15-character prefix starts at 415 bytes, and the buffer grows if needed.
			ByteArrayOutputStream manifestOutputStream = new ByteArrayOutputStream((int)manifestEntry.getSize() + UNLICENSED_TEXT.length());
			manifest.write(manifestOutputStream);
			manifestContent = manifestOutputStream.toByteArray();
		}
		if(pluginPropsEntry != null) {
			ByteArrayOutputStream pluginPropsOutputStream = new ByteArrayOutputStream((int)pluginPropsEntry.getSize() + pluginProps.size() + UNLICENSED_TEXT.length());
			pluginProps.store(pluginPropsOutputStream, null);
			pluginPropsContent = pluginPropsOutputStream.toByteArray();
		}
		if(l10nPluginPropsEntry != null) {
			ByteArrayOutputStream l10nPluginPropsOutputStream = new ByteArrayOutputStream((int)l10nPluginPropsEntry.getSize() + l10nPluginProps.size() + UNLICENSED_TEXT.length());
			l10nPluginProps.store(l10nPluginPropsOutputStream, null);
			l10nPluginPropsContent = l10nPluginPropsOutputStream.toByteArray();
		}
		if(l10nEnPluginPropsEntry != null) {
			ByteArrayOutputStream l10nEnPluginPropsOutputStream = new ByteArrayOutputStream((int)l10nEnPluginPropsEntry.getSize() + l10nEnPluginProps.size() + UNLICENSED_TEXT.length());
			l10nEnPluginProps.store(l10nEnPluginPropsOutputStream, null);
			l10nEnPluginPropsContent = l10nEnPluginPropsOutputStream.toByteArray();
		}
	}
	
	@SuppressWarnings("null")
	private void adjustBundleName(Manifest manifest, Properties pluginProps, Properties l10nPluginProps, Properties l10nEnPluginProps) {
		Attributes manifestEntries = manifest.getMainAttributes();
		Attributes.Name bundleNameAttribute = new Attributes.Name(BUNDLE_NAME);  
		
		String bundleName =  (String)manifestEntries.get(bundleNameAttribute);
		if(bundleName == null) {
			return;
		}
		
		if(bundleName.startsWith("%")) {
			String propertyName = bundleName.substring(1);
			if(pluginProps != null && pluginProps.containsKey(propertyName)) {
				String propertyValue = UNLICENSED_TEXT + pluginProps.getProperty(propertyName);
				pluginProps.put(propertyName, propertyValue);
			}
			if(l10nPluginProps != null && l10nPluginProps.containsKey(propertyName)) {
				String propertyValue = UNLICENSED_TEXT + l10nPluginProps.getProperty(propertyName);
				l10nPluginProps.put(propertyName, propertyValue);
			}
			if(l10nEnPluginProps != null && l10nEnPluginProps.containsKey(propertyName)) {
				String propertyValue = UNLICENSED_TEXT + l10nEnPluginProps.getProperty(propertyName);
				l10nEnPluginProps.put(propertyName, propertyValue);
			}
		} else {
			manifestEntries.put(bundleNameAttribute, UNLICENSED_TEXT + bundleName);
		}
	}
	
	/**
	 * Clears all per-entry sections and removes the main headers below, covering class path,
	 * activator, imports, required bundles, exports, native code, fragment host and localization,
	 * while descriptive headers such as Bundle-Name stay.
	 */
	private void removeUnallowedManifestContent(Manifest manifest) {
		manifest.getEntries().clear();
		
		Attributes attributes = manifest.getMainAttributes();
		
		attributes.remove(new Attributes.Name("Name"));
		attributes.remove(new Attributes.Name("Main-Class"));
		attributes.remove(new Attributes.Name("Class-Path"));
		attributes.remove(new Attributes.Name("MD5-Digest"));
		attributes.remove(new Attributes.Name("SHA1-Digest"));

		attributes.remove(new Attributes.Name("Fragment-Host"));
		attributes.remove(new Attributes.Name("Require-Bundle"));
		attributes.remove(new Attributes.Name("Import-Package"));
		attributes.remove(new Attributes.Name("Import-Service"));
		
		attributes.remove(new Attributes.Name("Bundle-ClassPath"));
		attributes.remove(new Attributes.Name("Bundle-Activator"));
		attributes.remove(new Attributes.Name("Eclipse-LazyStart"));
		attributes.remove(new Attributes.Name("Bundle-NativeCode"));
		attributes.remove(new Attributes.Name("Eclipse-AutoStart"));
		
		attributes.remove(new Attributes.Name("Eclipse-BundleShape"));
		attributes.remove(new Attributes.Name("Bundle-Localization"));
		attributes.remove(new Attributes.Name("Eclipse-BuddyPolicy"));
		attributes.remove(new Attributes.Name("DynamicImport-Package"));
		attributes.remove(new Attributes.Name("Eclipse-RegisterBuddy"));
		attributes.remove(new Attributes.Name("Eclipse-PatchFragment"));
		attributes.remove(new Attributes.Name("Bundle-ActivationPolicy"));

		attributes.remove(new Attributes.Name("Export-Package"));
	}

	@Override
	public String getComment() {
		return null;
	}

	@Override
	public ZipEntry getEntry(String name) {
		// Only the four rewritten names resolve; each call wraps the shared byte array in a new
		// entry object, and every other name returns null.
		switch(name) {
		case ENTRY_MANIFEST:
			if(null == manifestContent) {
				return null;
			}
			return new UnlicensedZipEntry(name, manifestContent);
		case ENTRY_PLUGIN_PROPERTIES:
			if(null == pluginPropsContent) {
				return null;
			}
			return new UnlicensedZipEntry(name, pluginPropsContent);
		case ENTRY_L10N_PROPERTIES:
			if(null == l10nPluginPropsContent) {
				return null;
			}
			return new UnlicensedZipEntry(name, l10nPluginPropsContent);
		case ENTRY_L10N_EN_PROPERTIES:
			if(null == l10nEnPluginPropsContent) {
				return null;
			}
			return new UnlicensedZipEntry(name, l10nEnPluginPropsContent);
		default:
			return null;
		}
	}

	@Override
	public InputStream getInputStream(ZipEntry entry) throws IOException {
		// Entries from the superclass are rejected because only UnlicensedZipEntry carries the
		// in-memory bytes.
		if(!(entry instanceof UnlicensedZipEntry)) {
			throw new IllegalArgumentException("Invalid ZIP entry type.");
		}
		return new ByteArrayInputStream(((UnlicensedZipEntry)entry).getContent());
	}

	@Override
	public Enumeration<? extends ZipEntry> entries() {
		// Rebuilt on each call in a fixed order of manifest, plugin.properties, bundle.properties
		// and bundle_en.properties, skipping any that are absent.
		List<UnlicensedZipEntry> entries = new LinkedList<>();		
		UnlicensedZipEntry entry;

		entry = (UnlicensedZipEntry)getEntry(ENTRY_MANIFEST);
		if(entry != null) {
			entries.add(entry);
		}
		entry = (UnlicensedZipEntry)getEntry(ENTRY_PLUGIN_PROPERTIES);
		if(entry != null) {
			entries.add(entry);
		}
		entry = (UnlicensedZipEntry)getEntry(ENTRY_L10N_PROPERTIES);
		if(entry != null) {
			entries.add(entry);
		}
		entry = (UnlicensedZipEntry)getEntry(ENTRY_L10N_EN_PROPERTIES);
		if(entry != null) {
			entries.add(entry);
		}
		
		return new UnlicensedZipEntryIterator(entries);
	}

	@Override
	public Stream<? extends ZipEntry> stream() {
		// The cast holds because entries() always returns an UnlicensedZipEntryIterator, whose
		// size gives the stream an exact element count.
		UnlicensedZipEntryIterator entries = (UnlicensedZipEntryIterator)entries();
		return StreamSupport.stream(Spliterators.spliterator(entries, entries.size(), Spliterator.DISTINCT | Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.CONCURRENT), false);
	}

	@Override
	public int size() {
		// Builds a fresh entry list just to count it, so the result ranges from 0 to 4.
		return ((UnlicensedZipEntryIterator)entries()).size();
	}
}

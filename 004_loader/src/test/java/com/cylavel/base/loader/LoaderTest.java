/*
 * Starts an embedded OSGi framework once for the whole class through EclipseStarter, then checks
 * the loader against it: the bundlesinfo URL handler, bundle installation, the bundle file factory
 * hook, and the bundle file, zip and data file classes. The tests build their zip archives with
 * the zip helper. Archives whose comment is not empty hold each entry in the length-prefixed form
 * that stored produces. The tests read those entries back as plain text. Every file the tests
 * write lands in the one static @TempDir directory, so a reused name would overwrite another
 * test's archive.
 */
package com.cylavel.base.loader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cylavel.base.loader.bundle.EmptyBundleFile;
import com.cylavel.base.loader.bundle.EncryptedDatafileInputStream;
import com.cylavel.base.loader.bundle.EncryptedZipBundleFile;
import com.cylavel.base.loader.bundle.EncryptedZipFile;
import com.cylavel.base.loader.bundle.UnlicensedZipBundleFile;
import com.cylavel.base.loader.hook.EncryptedBundleFileFactoryHook;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class LoaderTest {
	private static final String MANIFEST = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
			+ "Bundle-SymbolicName: example.bundle\nBundle-Version: 1.0.0\n";

	@TempDir
	static Path dir;
	private static BundleContext context;

	@BeforeAll
	public static void startFramework() throws Exception {
		Map<String, String> properties = new HashMap<>();
		// The configuration area sits inside the temporary directory, and osgi.clean starts it
		// empty, so no state from an earlier run is reused.
		properties.put("osgi.configuration.area", dir.resolve("configuration").toString());
		properties.put("osgi.clean", "true");
		properties.put("org.osgi.framework.executionenvironment", "J2SE-1.5,JavaSE-1.6,JavaSE-1.7");
		EclipseStarter.setInitialProperties(properties);
		// Started with no arguments and no runnable; the returned context belongs to the system
		// bundle and is used to install bundles.
		context = EclipseStarter.startup(new String[0], null);
	}

	@AfterAll
	public static void stopFramework() throws Exception {
		EclipseStarter.shutdown();
	}

	/**
	 * The stand-in's stored form: the plain size, 4 bytes little endian, then the plain bytes.
	 */
	private static byte[] stored(String plain) {
		byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
		// Four bytes of length come before the text: for "some data" the 9 UTF-8 bytes give a
		// 13-byte array starting 09 00 00 00.
		return ByteBuffer.allocate(bytes.length + 4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).put(bytes).array();
	}

	/**
	 * A zip archive with the given comment, holding name and content pairs: plain where the
	 * comment is empty, else in stored form.
	 */
	private static File zip(String name, String comment, String... entries) throws IOException {
		File file = dir.resolve(name).toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.setComment(comment);
			// Entries come as name and content pairs, so i steps by two; an odd count throws
			// ArrayIndexOutOfBoundsException at the last name.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				// An empty comment writes the content as UTF-8; any other comment writes the
				// stored form, so "plain text" becomes 14 bytes on disk.
				out.write(comment.isEmpty() ? entries[i + 1].getBytes(StandardCharsets.UTF_8) : stored(entries[i + 1]));
			}
		}
		return file;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void bundlesInfoUrlReadsAndReplacesTheBundlesInfo() throws Exception {
		URL url = new URL("bundlesinfo:/");
		// Compares against the file named by the LOADER_BUNDLES_INFO environment variable; if it
		// is unset, new File throws NullPointerException.
		File file = new File(System.getenv("LOADER_BUNDLES_INFO"));
		assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), read(url.openStream()));

		OutputStream out = url.openConnection().getOutputStream();
		// A second output stream is refused while the first is still open.
		assertThrows(IOException.class, () -> url.openConnection().getOutputStream());
		out.write("replaced".getBytes(StandardCharsets.UTF_8));
		// Written bytes are not visible before close: the URL still reads what the file holds.
		assertEquals(Files.readString(file.toPath()), read(url.openStream()));
		out.close();
		// Only after close does the URL serve the replaced content.
		assertEquals("replaced", read(url.openStream()));
	}

	@Test
	public void frameworkInstallsADirectoryBundleAndRefusesAJar() throws Exception {
		Path bundleDir = dir.resolve("dirbundle/META-INF");
		Files.createDirectories(bundleDir);
		Files.writeString(bundleDir.resolve("MANIFEST.MF"), MANIFEST);
		// A plain file: location of the unpacked directory, which must reach ACTIVE.
		Bundle bundle = context.installBundle("file:" + bundleDir.getParent());
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());

		File jar = zip("plain.jar", "", "META-INF/MANIFEST.MF", MANIFEST.replace("example.bundle", "jar.bundle"));
		// The same kind of manifest packed as a jar is refused at install time.
		assertThrows(BundleException.class, () -> context.installBundle("reference:file:" + jar));
	}

	@Test
	public void factoryHookRefusesJarsAndLeavesOtherContent() throws Exception {
		EncryptedBundleFileFactoryHook hook = new EncryptedBundleFileFactoryHook();
		// A plain .jar and a zip with comment "encrypted" give an EmptyBundleFile; a directory, a
		// .zip with an empty comment and one with comment "unlicensed" give null.
		assertInstanceOf(EmptyBundleFile.class, hook.createBundleFile(zip("a.jar", ""), null, true));
		assertNull(hook.createBundleFile(dir.toFile(), null, true));
		assertNull(hook.createBundleFile(zip("a.zip", ""), null, true));
		assertInstanceOf(EmptyBundleFile.class, hook.createBundleFile(zip("b.zip", "encrypted"), null, true));
		assertNull(hook.createBundleFile(zip("c.zip", "unlicensed"), null, true));
	}

	@Test
	public void encryptedBundleFileServesPlainEntries() throws Exception {
		File encrypted = zip("enc.jar", "encrypted", "data.txt", "plain text");
		BundleFile bundleFile = new EncryptedZipBundleFile(encrypted, null);
		// Entries come back as the plain bytes, and the size is the plain length 10, not the 14
		// bytes stored in the archive.
		assertArrayEquals("plain text".getBytes(StandardCharsets.UTF_8), bundleFile.getEntry("data.txt").getBytes());
		assertEquals(10, bundleFile.getEntry("data.txt").getSize());
		bundleFile.close();

		// Neither the size nor the content leaves the raw entry stream open.
		try (ZipFile zipFile = new EncryptedZipFile(encrypted)) {
			assertEquals(10, zipFile.getEntry("data.txt").getSize());
			assertEquals(0, openStreams(zipFile));
			// read closes the stream it is given, so the count is back at zero afterwards.
			assertEquals("plain text", read(zipFile.getInputStream(zipFile.getEntry("data.txt"))));
			assertEquals(0, openStreams(zipFile));
		}
	}

	/**
	 * The entry streams that the archive has handed out and that are not closed yet.
	 */
	private static int openStreams(ZipFile zipFile) throws ReflectiveOperationException {
		// Reads the private res field of ZipFile and its istreams set by reflection; on JDK 9 and
		// later, setAccessible throws InaccessibleObjectException unless java.util is opened to
		// this code.
		Field resource = ZipFile.class.getDeclaredField("res");
		resource.setAccessible(true);
		Field streams = resource.getType().getDeclaredField("istreams");
		streams.setAccessible(true);
		return ((Set<?>) streams.get(resource.get(zipFile))).size();
	}

	@Test
	public void unlicensedBundleFileServesOnlyTheStrippedManifest() throws Exception {
		BundleFile keyed = new UnlicensedZipBundleFile(zip("keyed.jar", "unlicensed",
				"META-INF/MANIFEST.MF", MANIFEST + "Bundle-Name: %name\nBundle-Activator: a.B\nImport-Package: a\n",
				"plugin.properties", "name=Tools\n", "a/B.class", "code"), null);
		Manifest manifest = new Manifest(keyed.getEntry("META-INF/MANIFEST.MF").getInputStream());
		// The served manifest is marked Bundle-Licensed: false, keeps %name, and loses
		// Bundle-Activator and Import-Package.
		assertEquals("false", manifest.getMainAttributes().getValue("Bundle-Licensed"));
		assertEquals("%name", manifest.getMainAttributes().getValue("Bundle-Name"));
		assertNull(manifest.getMainAttributes().getValue("Bundle-Activator"));
		assertNull(manifest.getMainAttributes().getValue("Import-Package"));
		Properties properties = new Properties();
		properties.load(new ByteArrayInputStream(keyed.getEntry("plugin.properties").getBytes()));
		// The localized name gets the prefix in plugin.properties instead, and the class entry is
		// not served at all.
		assertEquals("[unlizenziert] Tools", properties.getProperty("name"));
		assertNull(keyed.getEntry("a/B.class"));

		BundleFile named = new UnlicensedZipBundleFile(zip("named.jar", "unlicensed",
				"META-INF/MANIFEST.MF", MANIFEST + "Bundle-Name: Tools\n"), null);
		manifest = new Manifest(named.getEntry("META-INF/MANIFEST.MF").getInputStream());
		// A literal Bundle-Name is prefixed in the manifest itself.
		assertEquals("[unlizenziert] Tools", manifest.getMainAttributes().getValue("Bundle-Name"));
	}

	@Test
	public void dataFileStreamReadsToTheEndAndResets() throws Exception {
		File file = dir.resolve("data.bin").toFile();
		Files.write(file.toPath(), stored("some data"));
		try (EncryptedDatafileInputStream in = new EncryptedDatafileInputStream(file)) {
			assertEquals("some data", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(-1, in.read());
			// After the end, read gives -1, and reset rewinds to the first plain byte, not to the
			// length prefix.
			in.reset();
			assertEquals('s', in.read());
		}
		// A missing file fails in the constructor, not on the first read.
		assertThrows(FileNotFoundException.class, () -> new EncryptedDatafileInputStream(dir.resolve("missing").toFile()));
	}
}

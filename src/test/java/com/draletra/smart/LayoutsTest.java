/*
 * Scans each source file with two regular expressions, one for R.layout names and one for view
 * lookups. It collects the ids each named layout declares by parsing its XML, then inflates the
 * layout to see which class every id becomes. Each lookup's cast is checked against those classes.
 * Faults are gathered over all files and reported together, so one run lists every mismatch.
 */
package com.draletra.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads each screen's source under src/main/java: the layouts it names (R.layout.X) and the views
 * it looks up (findViewById(R.id.X) with its cast, and the containers it replaces fragments in).
 * Each lookup must find its id in one of those layouts, inflated under Robolectric, as a view of
 * the cast type.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Group 1 is an optional cast, group 2 is findViewById or replace, and group 3 is the id; any
	 * chain of calls may sit between the cast and the method. For example, "(EditText)
	 * findViewById(R.id.login_username)" gives EditText, findViewById and login_username, while
	 * "findViewById(R.id.login_button).setOnClickListener" has no cast.
	 */
	private static final Pattern LOOKUP = Pattern.compile("(?:\\(\\s*([A-Z][\\w.]*)\\s*\\)\\s*)?"
			+ "(?:\\w+(?:\\(\\))?\\s*\\.\\s*)*(findViewById|replace)\\s*\\(\\s*R\\.id\\.(\\w+)");
	/**
	 * The lookbehind skips framework layouts such as android.R.layout.simple_list_item_1, which
	 * have no XML under src/main/res/layout.
	 */
	private static final Pattern LAYOUT = Pattern.compile("(?<!android\\.)R\\.layout\\.(\\w+)");

	private final LayoutInflater mInflater = LayoutInflater.from(new ContextThemeWrapper(
			RuntimeEnvironment.getApplication(), R.style.AppTheme));

	@Test
	public void eachScreenFindsItsViewsInItsLayoutsAsTheTypesItCasts() throws Exception {
		List<String> faults = new ArrayList<String>();
		int screens = 0;
		List<Path> sources;
		try (Stream<Path> walk = Files.walk(Paths.get("src/main/java"))) {
			sources = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
		}
		for (Path file : sources) {
			String src = new String(Files.readAllBytes(file), "UTF-8");
			Set<String> layouts = new LinkedHashSet<String>();
			for (Matcher m = LAYOUT.matcher(src); m.find();) {
				layouts.add(m.group(1));
			}
			// Path.endsWith compares whole name elements, so only a file named exactly R.java is
			// skipped.
			if (layouts.isEmpty() || file.endsWith("R.java")) {
				continue;
			}
			screens++;
			Map<String, Set<String>> views = new HashMap<String, Set<String>>();
			for (String layout : layouts) {
				views(layout, views);
			}
			for (Matcher m = LOOKUP.matcher(src); m.find();) {
				// A replace target must be a ViewGroup because it holds a fragment's views. A
				// lookup without a cast only needs to be some View.
				String cast = m.group(2).equals("replace") ? "android.view.ViewGroup"
						: m.group(1) == null ? "android.view.View" : resolve(m.group(1), src);
				// An id that no layout declares yields an empty set, and noneMatch on an empty set
				// reports a fault.
				Set<String> found = views.getOrDefault(m.group(3), new LinkedHashSet<String>());
				if (found.stream().noneMatch(c -> isA(c, cast))) {
					faults.add(file.getFileName() + ": " + m.group(3) + " as " + cast + " in " + layouts
							+ " found " + found);
				}
			}
		}
		// Guards against the walk finding nothing, for example when run from another working
		// directory. That would leave faults empty and the test would pass.
		assertTrue("screens read: " + screens, screens > 20);
		// Comparing against "" puts every fault into the failure message.
		assertEquals("", String.join("\n", faults));
	}

	/** Inflates the layout and adds its ids with the classes of the views inflated for them. */
	private void views(String layout, Map<String, Set<String>> views) throws Exception {
		Set<String> ids = new LinkedHashSet<String>();
		ids(layout, ids);
		// Inflated with a null parent under AppTheme so theme attributes resolve. Layout and id
		// numbers are read by reflection on the generated R classes.
		View root = mInflater.inflate(R.layout.class.getField(layout).getInt(null), null);
		for (String id : ids) {
			View v = root.findViewById(R.id.class.getField(id).getInt(null));
			views.computeIfAbsent(id, k -> new LinkedHashSet<String>())
					.add(v == null ? "missing after inflation" : v.getClass().getName());
		}
	}

	/** Collects the ids the layout XML declares, following includes. */
	private void ids(String layout, Set<String> ids) throws Exception {
		File xml = new File("src/main/res/layout/" + layout + ".xml");
		assertTrue("no layout " + layout, xml.exists());
		// The default factory is not namespace-aware, so the prefixed attribute name android:id
		// can be read as written.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
				.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element el = (Element) nodes.item(i);
			if (el.getTagName().equals("include")) {
				ids(el.getAttribute("layout").replace("@layout/", ""), ids);
				continue;
			}
			String id = el.getAttribute("android:id");
			// Only declarations count; an @id/ reference declares nothing.
			if (id.startsWith("@+id/")) {
				ids.add(id.substring(5));
			}
		}
	}

	/** A cast's class: imported, or else in the source's own package. */
	private static String resolve(String cast, String src) {
		if (cast.contains(".")) {
			return cast;
		}
		// Only an explicit single-class import matches. Otherwise the cast is taken to be in the
		// file's own package.
		Matcher m = Pattern.compile("import\\s+([\\w.]+\\." + cast + ")\\s*;").matcher(src);
		if (m.find()) {
			return m.group(1);
		}
		Matcher pkg = Pattern.compile("package\\s+([\\w.]+)\\s*;").matcher(src);
		return (pkg.find() ? pkg.group(1) + "." : "") + cast;
	}

	private static boolean isA(String view, String cast) {
		Class<?> v = load(view);
		Class<?> c = load(cast);
		return v != null && c != null && c.isAssignableFrom(v);
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}

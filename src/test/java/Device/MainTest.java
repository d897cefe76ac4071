/*
 * Checks the ranking that checkBillingItem stores in the static billing_phones map.
 */
package Device;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MainTest {

	@Test
	public void checkBillingItemRanksFirstNumbersInOrderOfFirstAppearance() {
		Main.billing_phones = null;
		Main.checkBillingItem(Arrays.asList(
				new Main.Item(new String[] { "139", "1" }, "a"),
				new Main.Item(new String[] { "" }, "empty"),
				new Main.Item(new String[] { "138" }, "b"),
				new Main.Item(new String[] { "139" }, "again"),
				new Main.Item(new String[] { "137" }, "c")));
		// Ranks count distinct first numbers, not item positions: 138 is the third item but gets
		// 1, because the empty entry and the repeated 139 add nothing.
		Map<String, Integer> expected = new HashMap<>();
		expected.put("139", 0);
		expected.put("138", 1);
		expected.put("137", 2);
		assertEquals(expected, Main.billing_phones);
	}
}

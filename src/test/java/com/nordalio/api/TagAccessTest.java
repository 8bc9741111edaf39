package com.nordalio.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.nordalio.api.UgiInventory.LockUnlockMaskAndAction.*;
import static com.nordalio.api.UgiInventory.TagAccessReturnValues.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagAccessTest extends ReaderHarness {
	static final UgiEpc A = new UgiEpc(InventoryTest.A), B = new UgiEpc(InventoryTest.B);
	static final UgiEpc ABSENT = new UgiEpc("3034257BF7194E40000000FF");
	static final UgiRfidConfiguration.MemoryBank RESERVED = UgiRfidConfiguration.MemoryBank.Reserved;
	static final UgiRfidConfiguration.MemoryBank EPC = UgiRfidConfiguration.MemoryBank.Epc;
	static final UgiRfidConfiguration.MemoryBank TID = UgiRfidConfiguration.MemoryBank.Tid;
	static final UgiRfidConfiguration.MemoryBank USER = UgiRfidConfiguration.MemoryBank.User;

	UgiInventory inventory;
	Object[] result;

	UgiInventory.TagAccessReturnValues access(Runnable call) {
		result = null;
		call.run();
		waitFor(() -> result != null);
		return (UgiInventory.TagAccessReturnValues) result[result.length - 1];
	}

	UgiInventory.TagAccessReturnValues read(UgiEpc epc, UgiRfidConfiguration.MemoryBank bank, int offset, int min, int max) {
		return access(() -> inventory.readTag(epc, bank, offset, min, max, (tag, data, r) -> result = new Object[] {tag, data, r}));
	}

	UgiInventory.TagAccessReturnValues write(UgiEpc epc, UgiRfidConfiguration.MemoryBank bank, int offset, String hex, int password) {
		return access(() -> inventory.writeTag(epc, bank, offset, Util.stringToByteArray(hex), null, password,
				(tag, r) -> result = new Object[] {tag, r}));
	}

	@Test
	public void accessesTagsDuringAnInventory() throws Exception {
		writeReader(InventoryTest.TAGS + "tag = " + InventoryTest.C + "\n");
		connect();
		InventoryTest.Recorder r = new InventoryTest.Recorder();
		r.rejected = InventoryTest.C;
		inventory = ugi.startInventory(r, InventoryTest.continual().build());
		waitFor(() -> r.found.size() == 2);

		assertEquals(OK, read(A, TID, 0, 4, 12));
		assertArrayEquals(Util.stringToByteArray("E2801160200074CF085C0ADB"), (byte[]) result[1]);
		assertSame(inventory.getTagByEpc(A), result[0]);
		assertEquals(OK, read(A, EPC, 10, 2, 2));
		assertArrayEquals(new byte[] {0, 1}, (byte[]) result[1]);
		assertEquals(OK, read(A, RESERVED, 0, 8, 8));
		assertArrayEquals(new byte[8], (byte[]) result[1]);
		assertEquals(MEMORY_OVERRUN, read(A, USER, 6, 4, 4));
		assertEquals(TAG_NOT_FOUND, read(ABSENT, USER, 0, 2, 2));
		assertNull(result[0]);

		assertEquals(OK, write(A, USER, 2, "BEEF", UgiInventory.NO_PASSWORD));
		assertEquals(OK, read(A, USER, 0, 8, 8));
		assertArrayEquals(Util.stringToByteArray("0102BEEF05060708"), (byte[]) result[1]);
		assertEquals(MEMORY_OVERRUN, write(A, USER, 7, "BEEF", UgiInventory.NO_PASSWORD));

		// Programming: the tag is found under its new EPC only.
		UgiEpc programmed = new UgiEpc("3034257BF7194E4000000077");
		assertEquals(OK, access(() -> inventory.programTag(B, programmed, UgiInventory.NO_PASSWORD,
				(tag, rv) -> result = new Object[] {tag, rv})));
		assertSame(inventory.getTagByEpc(programmed), result[0]);
		assertNull(inventory.getTagByEpc(B));
		idle(100);
		assertEquals(2, inventory.getTags().size());
		assertEquals(TAG_NOT_FOUND, read(B, TID, 0, 2, 2));
		assertEquals(OK, read(programmed, TID, 0, 2, 2));
		// A tag that this inventory left out is programmed with no tag to hand on.
		assertEquals(OK, access(() -> inventory.programTag(new UgiEpc(InventoryTest.C), new UgiEpc("3034257BF7194E4000000078"),
				UgiInventory.NO_PASSWORD, (tag, rv) -> result = new Object[] {tag, rv})));
		assertNull(result[0]);

		// An access password, once set, is needed for writes and locks.
		assertEquals(OK, access(() -> inventory.setTagAccessPassword(A, UgiInventory.NO_PASSWORD, 0x12345678,
				(tag, rv) -> result = new Object[] {tag, rv})));
		assertEquals(WRONG_PASSWORD, write(A, USER, 0, "0000", UgiInventory.NO_PASSWORD));
		assertEquals(WRONG_PASSWORD, write(A, USER, 0, "0000", 0x11111111));
		assertEquals(OK, write(A, USER, 0, "0000", 0x12345678));
		assertEquals(OK, access(() -> inventory.setTagKillPassword(A, 0x12345678, 0x0BADCAFE,
				(tag, rv) -> result = new Object[] {tag, rv})));
		assertEquals(OK, read(programmed, RESERVED, 0, 8, 8));

		// Locking: the user bank permanently not writable; the access password unreadable.
		int userLocked = (MASK_CHANGE_WRITABLE_AND_PERMALOCK << USER_MASK_BIT_OFFSET)
				| (ACTION_PERMANENTLY_NOT_WRITABLE << USER_ACTION_BIT_OFFSET)
				| (MASK_CHANGE_WRITABLE << ACCESS_PASSWORD_MASK_BIT_OFFSET)
				| (ACTION_WRITE_RESTRICTED << ACCESS_PASSWORD_ACTION_BIT_OFFSET);
		assertEquals(WRONG_PASSWORD, access(() -> inventory.lockUnlockTag(A, userLocked, UgiInventory.NO_PASSWORD,
				(tag, rv) -> result = new Object[] {tag, rv})));
		assertEquals(OK, access(() -> inventory.lockUnlockTag(A, userLocked, 0x12345678,
				(tag, rv) -> result = new Object[] {tag, rv})));
		assertEquals(GENERAL_ERROR, write(A, USER, 0, "0000", 0x12345678));
		assertEquals(WRONG_PASSWORD, read(A, RESERVED, 4, 4, 4));
		assertEquals(GENERAL_ERROR, access(() -> inventory.lockUnlockTag(A, MASK_CHANGE_WRITABLE << USER_MASK_BIT_OFFSET,
				0x12345678, (tag, rv) -> result = new Object[] {tag, rv})));

		// A custom C1G2 Read of TID word 2, two words.
		assertEquals(OK, access(() -> inventory.customCommandToTag(A, new byte[] {(byte) 0xC2, (byte) 0x80, (byte) 0x80, (byte) 0x80},
				26, 32, 33, 20000, (tag, header, response, rv) -> result = new Object[] {header, response, rv})));
		assertFalse((Boolean) result[0]);
		assertArrayEquals(Util.stringToByteArray("200074CF"), (byte[]) result[1]);
		assertEquals(GENERAL_ERROR, access(() -> inventory.customCommandToTag(A, new byte[] {0x01}, 8, 0, 0, 1000,
				(tag, header, response, rv) -> result = new Object[] {header, response, rv})));
		assertTrue((Boolean) result[0]);

		final Boolean[] power = {null};
		inventory.changePower(20, 10, 30, ok -> power[0] = ok);
		waitFor(() -> power[0] != null);
		assertTrue(power[0]);
		power[0] = null;
		inventory.changePower(40, 10, 50, ok -> power[0] = ok);
		waitFor(() -> power[0] != null);
		assertFalse(power[0]);
		assertNotNull(inventory);
	}
}

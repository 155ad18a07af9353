package app.quadetix.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.quadetix.roadgoose.transit.TransitPacks;
import app.quadetix.stubserver.StandInServer;
import app.quadetix.stubserver.TransitRoutes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;

/** The rules the transit jobs rest on: the signed index, the pack's checksum, expiry, whitelists. */
@RunWith(RobolectricTestRunner.class)
public class TransitRulesTest
{
  // Goose Hollow and Lloyd Center, both in the pack's bbox.
  static final double[] TRIP = {45.5203, -122.6995, 45.5198, -122.6605};

  private TransitPacks mPacks;

  @Before
  public void setUp()
  {
    StandInServer.get();
    TransitRoutes.reset();
    mPacks = new TransitPacks(RuntimeEnvironment.getApplication());
  }

  private TransitPacks.Pack find() throws IOException
  {
    // Looks up the pack for the trip's two points.
    return mPacks.find(TRIP[0], TRIP[1], TRIP[2], TRIP[3]);
  }

  @Test
  public void forgedIndexIsRefusedAndNeverReplacesTheVerifiedOne() throws Exception
  {
    TransitRoutes.forge();
    // index(false) fails with a message naming the signature.
    final IOException e = assertThrows(IOException.class, () -> mPacks.index(false));
    assertTrue(e.getMessage(), e.getMessage().contains("signature"));
    // A failed verification is fetched once more before it is given up.
    assertEquals(2, TransitRoutes.indexFetches());
    // No verified index file was written.
    assertFalse(new File(mPacks.mDir, "index.verified.json").exists());

    TransitRoutes.reset();
    // After reset the genuine index verifies and is stored.
    assertEquals("Rose City Transit", mPacks.index(false).getJSONObject(0).getString("name"));
    TransitRoutes.forge();
    // The forged index is refused and the last verified one still serves.
    assertEquals("Rose City Transit", mPacks.index(true).getJSONObject(0).getString("name"));
  }

  @Test
  public void packWithAnotherChecksumIsNotStored() throws Exception
  {
    final TransitPacks.Pack pack = find();
    TransitRoutes.tamper();
    // tamper() makes the served pack differ from the index checksum, so file() throws.
    final IOException e = assertThrows(IOException.class, () -> mPacks.file(pack));
    assertTrue(e.getMessage(), e.getMessage().contains("checksum"));
    assertFalse(mPacks.localFile(pack).exists());
    // Nothing was stored, so no cached pack covers the start point.
    assertNull(mPacks.cachedPack(TRIP[0], TRIP[1]));
  }

  @Test
  public void expiredPackIsFetchedAgainOnce() throws Exception
  {
    TransitRoutes.validTo(LocalDate.now().minusDays(1).toString());
    // An expired pack triggers one more index fetch, giving 2.
    assertTrue(find().expired());
    assertEquals(2, TransitRoutes.indexFetches());

    // A cached index whose pack has expired is replaced by the renewed one.
    TransitRoutes.validTo(LocalDate.now().plusDays(30).toString());
    assertFalse(find().expired());
    // The renewed entry comes from one more fetch, giving 3.
    assertEquals(3, TransitRoutes.indexFetches());
  }

  @Test
  public void stopsUseOnlyAPackAlreadyStored() throws Exception
  {
    final TransitPacks.Pack pack = find();
    assertNull(mPacks.cachedPack(TRIP[0], TRIP[1]));
    mPacks.file(pack);
    assertNotNull(mPacks.cachedPack(TRIP[0], TRIP[1]));
    // A point far outside the pack's area has no cached pack.
    assertNull(mPacks.cachedPack(40.0, -100.0));
  }

  @Test
  public void storingAPackKeepsTheRegionalPackBesideIt() throws Exception
  {
    final TransitPacks.Pack pack = find();
    // The index also lists a regional pack whose id extends this one's.
    final File index = new File(mPacks.mDir, "index.verified.json");
    final JSONObject json = new JSONObject(Files.readString(index.toPath()));
    final JSONArray packs = json.getJSONArray("packs");
    // A copy of the first entry under a new id is written into the verified index file so that
    // TransitPacks reads it.
    final JSONObject east = new JSONObject(packs.getJSONObject(0).toString()).put("id", "pdx-east");
    packs.put(east);
    Files.writeString(index.toPath(), json.toString());
    final File regional = mPacks.file(new TransitPacks.Pack(east));
    mPacks.file(pack);
    // Storing the city pack leaves the regional file in place.
    assertTrue(regional.isFile());
  }

  @Test
  public void entriesOutsideTheWhitelistsAreSkipped() throws Exception
  {
    final JSONObject good = mPacks.index(false).getJSONObject(0);
    // Three variants: a URL that climbs out with "..", an id with a slash and dots, and one that
    // differs only in version.
    final JSONArray packs = new JSONArray()
        .put(new JSONObject(good.toString()).put("url", "/transit/../../shared_prefs/x.bin.gz"))
        .put(new JSONObject(good.toString()).put("id", "PDX/.."))
        .put(new JSONObject(good.toString()).put("version", "2026.13"));
    // Only the variant with the changed version passes the whitelists, so find returns it.
    assertEquals("2026.13", TransitPacks.find(packs, TRIP[0], TRIP[1], TRIP[2], TRIP[3]).version);
    // A live path with ".." in it is refused with null.
    assertNull(TransitPacks.Pack.livePath("/transit/rt/pdx/../trip_updates.pb"));
  }
}

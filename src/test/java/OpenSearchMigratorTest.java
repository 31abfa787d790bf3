/*
 * Starts one LocalOpenSearch node on a free port before all tests and shares it, its base url and
 * a low-level RestClient through static fields, closing both after the last test. Each test builds
 * indices over REST, some marked with the outdated created version, runs OpenSearchMigrator.main
 * with command-line flags, then checks aliases, settings, document counts and existence to see
 * which indices were rebuilt, kept or deleted. The node is never reset between tests, so each test
 * uses its own index names.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.solnotor.migrator.OpenSearchMigrator;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.RestClient;

/** Runs the migrator against the real local node of stubs/ and checks the cluster afterwards */
public class OpenSearchMigratorTest {

  /**
   * Settings fragment with a trailing comma and space, spliced in front of number_of_replicas by
   * createIndex; passing an empty string instead gives an index of the node's current version.
   */
  private static final String OUTDATED = "\"index.version.created\": 7100299, ";

  private static LocalOpenSearch node;
  private static RestClient rest;
  private static String url;

  @BeforeAll
  static void startNode() throws Exception {
    int port;
    // Binding port 0 lets the operating system pick a free port, which is read and released before
    // the node binds it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    node = new LocalOpenSearch(port);
    node.start();
    url = "http://127.0.0.1:" + port;
    rest = RestClient.builder(new HttpHost("127.0.0.1", port, "http")).build();
  }

  @AfterAll
  static void stopNode() throws Exception {
    rest.close();
    node.close();
  }

  private static JsonNode call(String method, String path, String body) throws Exception {
    Request req = new Request(method, path);
    if (body != null) {
      req.setJsonEntity(body);
    }
    Response resp = rest.performRequest(req);
    // Returns null when the response has no body, so only calls whose result is ignored may get
    // one back.
    return resp.getEntity() == null ? null : new ObjectMapper().readTree(EntityUtils.toString(resp.getEntity()));
  }

  private static void createIndex(String name, String settings, String aliases, int docs) throws Exception {
    // For createIndex("current", "", "", 1) the body is {"settings": {"number_of_replicas": 0},
    // "aliases": {}}; zero replicas keeps the single-node index green.
    call("PUT", "/" + name, "{\"settings\": {" + settings + "\"number_of_replicas\": 0}, \"aliases\": {" + aliases + "}}");
    for (int i = 0; i < docs; i++) {
      // refresh=true makes each document visible to _count at once.
      call("POST", "/" + name + "/_doc?refresh=true", "{\"n\": " + i + "}");
    }
  }

  private static JsonNode settings(String index) throws Exception {
    // path() yields a missing node instead of null, so an absent index or key ends as 0 or empty
    // text in the callers.
    return call("GET", "/" + index + "/_settings", null).path(index).path("settings").path("index");
  }

  private static int versionCreated(String index) throws Exception {
    return settings(index).path("version").path("created").asInt();
  }

  private static long count(String index) throws Exception {
    return call("GET", "/" + index + "/_count", null).path("count").asLong();
  }

  private static boolean exists(String index) throws Exception {
    // The RestClient does not throw on a 404 answer to HEAD, so a missing index gives false here.
    return rest.performRequest(new Request("HEAD", "/" + index)).getStatusLine().getStatusCode() == 200;
  }

  @Test
  void rebuildsOutdatedOpenIndices() throws Exception {
    createIndex("bpc_1600000000000", OUTDATED, "\"bpc\": {\"is_write_index\": true}", 3);
    createIndex("plain", OUTDATED, "\"plain_alias\": {}", 2);
    createIndex("current", "", "", 1);
    String currentUuid = settings("current").path("uuid").asText();
    // without _source the reindex fails: the index and its documents must stay
    call("PUT", "/nosource", "{\"settings\": {" + OUTDATED + "\"number_of_replicas\": 0}, \"mappings\": {\"_source\": {\"enabled\": false}}}");
    call("POST", "/nosource/_doc?refresh=true", "{\"n\": 0}");

    OpenSearchMigrator.main(new String[] {"--url", url});

    JsonNode bpcAlias = call("GET", "/_alias/bpc", null);
    // The write alias must point at exactly one index: a newly named one with 13 digits, still the
    // write index and holding all 3 documents.
    assertEquals(1, bpcAlias.size());
    String newBpc = bpcAlias.fieldNames().next();
    assertTrue(newBpc.matches("bpc_[0-9]{13}") && !newBpc.equals("bpc_1600000000000"), newBpc);
    assertTrue(bpcAlias.path(newBpc).path("aliases").path("bpc").path("is_write_index").asBoolean());
    assertEquals(3, count(newBpc));
    assertFalse(exists("bpc_1600000000000"));

    assertTrue(versionCreated("plain") > 7100299);
    assertEquals("plain", call("GET", "/_alias/plain_alias", null).fieldNames().next());
    assertEquals(2, count("plain"));

    // An unchanged uuid shows the current-version index was left in place, not recreated.
    assertEquals(currentUuid, settings("current").path("uuid").asText());
    assertEquals(1, count("nosource"));
  }

  @Test
  void migratesSystemIndicesOnlyWhenAsked() throws Exception {
    createIndex(".old_settings", OUTDATED + "\"index.hidden\": true, ", "", 2);

    OpenSearchMigrator.main(new String[] {"--url", url});
    // Without --migrateSystemIndices the hidden dot-index keeps its outdated version.
    assertEquals(7100299, versionCreated(".old_settings"));

    OpenSearchMigrator.main(new String[] {"--url", url, "--migrateSystemIndices"});
    assertTrue(versionCreated(".old_settings") > 7100299);
    assertEquals(2, count(".old_settings"));
  }

  @Test
  void deletesOldClosedIndicesOnlyWhenAsked() throws Exception {
    createIndex("old_closed", OUTDATED, "", 0);
    createIndex("new_closed", "", "", 0);
    // a yellow index pads the health column of the other rows in _cat/indices
    call("PUT", "/new_closed/_settings", "{\"number_of_replicas\": 1}");
    call("POST", "/old_closed,new_closed/_close", null);

    OpenSearchMigrator.main(new String[] {"--url", url});
    // Without --deleteOldClosedIndices both closed indices must survive.
    assertTrue(exists("old_closed") && exists("new_closed"));

    OpenSearchMigrator.main(new String[] {"--url", url, "--deleteOldClosedIndices"});
    assertFalse(exists("old_closed"));
    assertTrue(exists("new_closed"));
  }
}

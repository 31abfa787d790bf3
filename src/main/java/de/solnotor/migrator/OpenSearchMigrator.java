package de.solnotor.migrator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.opensearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.opensearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.opensearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.opensearch.action.support.master.AcknowledgedResponse;
import org.opensearch.client.GetAliasesResponse;
import org.opensearch.client.Request;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.Response;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.CreateIndexRequest;
import org.opensearch.client.indices.CreateIndexResponse;
import org.opensearch.client.indices.GetMappingsRequest;
import org.opensearch.client.indices.GetMappingsResponse;
import org.opensearch.client.tasks.GetTaskRequest;
import org.opensearch.client.tasks.GetTaskResponse;
import org.opensearch.client.tasks.TaskId;
import org.opensearch.client.tasks.TaskSubmissionResponse;
import org.opensearch.cluster.metadata.AliasMetadata;
import org.opensearch.cluster.metadata.MappingMetadata;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.index.reindex.ReindexRequest;

/**
 * Java implementation for migrating indices for OpenSearch.
 *
 * This code reads every index in the cluster and checks if the index was
 * created with an old ElasticSearch version (<= 7.10.2).
 *
 * For most indices, they are rebuild by creating a temporary new index and
 * then rebuild it from that.
 *
 * For BPC indexes (named like alias_1234567890) the index is directly moved to
 * a new index name = alias_<now>.
 */
public class OpenSearchMigrator {

  private final RestHighLevelClient client;

  // BPC index name pattern: <name>_<timestamp> (10-13 digits)
  private static final Pattern BPC_INDEX_NAME_PATTERN = Pattern.compile("^(.+)_([0-9]{10,13})$");

  // Checking the version of the index
  private static final int OPENSEARCH_INDEX_MAX_OUTDATED_VERSION = 7100299; // 7.10.2

  public OpenSearchMigrator(RestHighLevelClient client) {
    this.client = client;
  }

  /**
   * Epoch millis currently have 13 digits, so names built from this value fit the BPC pattern.
   */
  private static String nowTs() {
    return String.valueOf(Instant.now().toEpochMilli());
  }

  public void runMigration(boolean migrateSystemIndices, boolean deleteOldClosedIndices) throws Exception {
    // 1) list all indices (open + hidden)
    String[] indexNames = getAllOpenAndHiddenIndices();
    System.out.println("Found " + indexNames.length + " indices (open/hidden).");

    List<String> oldSystemIndices = new ArrayList<>();

    // 2) iterate indices and migrate old ones
    for (String indexName : indexNames) {
      try {
        Settings indexSettings = getSettingsOfIndex(indexName);
        if (indexSettings == null) {
          System.out.println(" - Cannot read settings for " + indexName + " -> skip");
          continue;
        }

        String createdStr = indexSettings.get("index.version.created");
        if (createdStr == null) {
          System.out.println(" - index.version.created missing for " + indexName + " -> skip");
          continue;
        }
        // A non-numeric value throws here and is handled like any other per-index error.
        int created = Integer.parseInt(createdStr);

        // skip system indices (starting with '.') only if migrateSystemIndices is false
        if (!migrateSystemIndices && indexName.startsWith(".")) {
          // for the final message at the end lets check and list if there are system indices that are old
          if (created <= OPENSEARCH_INDEX_MAX_OUTDATED_VERSION) {
            oldSystemIndices.add(indexName);
          }
          System.out.println("Skipping system index: " + indexName);
          continue;
        }

        if (created > OPENSEARCH_INDEX_MAX_OUTDATED_VERSION) {
          System.out.println(" - " + indexName + " already newer (created=" + created + ") -> skip");
          continue;
        }

        // check BPC pattern + alias
        String aliasOfBpcIndex = getAliasOfValidBpcIndex(indexName);
        if (aliasOfBpcIndex != null) {
          System.out.println("Migrating BPC index: " + indexName + " (alias=" + aliasOfBpcIndex + ")");
          // A BPC index is not copied back. Its alias is moved to a fresh <alias>_<epoch millis>
          // name, which matches the BPC pattern again.
          String newIndex = aliasOfBpcIndex + "_" + nowTs();
          migrateSingle(indexName, newIndex);
        } else {
          System.out.println("Migrating non BPC index: " + indexName + " (two-step)");
          // The original name is still taken, so the data goes through a temporary index. The
          // first migrateSingle deletes indexName as its last step, which frees the name for the
          // copy back. If the second step fails, the data is left only in the tmp index.
          String tmp = indexName + "_tmp_" + nowTs();
          // reindex -> tmp
          migrateSingle(indexName, tmp);
          // reindex back -> original name
          migrateSingle(tmp, indexName);
        }
      } catch (Exception e) {
        // Errors are caught per index, so one failing index does not stop the loop over the rest.
        System.err.println("Error processing index " + indexName + ": " + e.getMessage());
        e.printStackTrace(System.err);
      }
    }
    System.out.println("Migration complete.");

    if (!oldSystemIndices.isEmpty()) {
      System.out.println();
      System.out.println();
      System.out.println("Warning: The following system indices were not migrated, but are created with an old ElasticSearch version.");
      oldSystemIndices.forEach(index -> System.out.println(" - " + index));
      System.out.println();
      System.out.println("Use --migrateSystemIndices to also migrate these system indices. Otherwise a newer OpenSearch version will fail to start.");
    }

    checkClosedIndices(deleteOldClosedIndices);
  }

  private Settings getSettingsOfIndex(String idx) throws IOException {
    GetSettingsRequest getSettingsRequest = new GetSettingsRequest().indices(idx);
    GetSettingsResponse getSettingsResponse = client.indices().getSettings(getSettingsRequest, RequestOptions.DEFAULT);

    // Returns null when the response has no entry for idx; callers treat that as unreadable or
    // skip the index.
    return getSettingsResponse.getIndexToSettings().get(idx);
  }

  /**
   * Gets all open and hidden indices. Closed indices are ignored here.
   * @return An array of all open and hidden indices
   */
  private String[] getAllOpenAndHiddenIndices() throws IOException {
    // equivalent to web request  "/_all/_settings?expand_wildcards=open,hidden"
    Request req = new Request("GET", "/_all/_settings?expand_wildcards=open,hidden");
    Response resp = client.getLowLevelClient().performRequest(req);
    try (InputStream in = resp.getEntity().getContent()) {
      ObjectMapper mapper = new ObjectMapper();
      JsonNode root = mapper.readTree(in);
      List<String> out = new ArrayList<>();
      Iterator<String> it = root.fieldNames();
      // The top-level field names of the _settings response are the index names. Closed indices
      // are not in it, because expand_wildcards covers only open and hidden.
      while (it.hasNext()) {
        out.add(it.next());
      }
      return out.toArray(new String[0]);
    }
  }
  /**
   * Check if there are closed indices that are old and cannot be migrated.
   * If deleteOldClosedIndices is set, delete them (--deleteOldClosedIndices parameter).
   * Otherwise display information about them.
   * @param deleteOldClosedIndices If the old closed indices should be deleted
   */
  private void checkClosedIndices(boolean deleteOldClosedIndices) {
    // If listing fails, the empty array means no closed index is reported or deleted.
    String[] closedIndices = new String[0];
    try {
      closedIndices = getAllClosedIndices();
    } catch (IOException e) {
      System.out.println("Error retrieving closed indices: " + e.getMessage());
    }

    ArrayList<String> oldClosedIndices = new ArrayList<>();
    ArrayList<String> unreadableClosedIndices = new ArrayList<>();
    filterOldAndUnreadableClosedIndices(closedIndices, oldClosedIndices, unreadableClosedIndices);

    // If there are old or unreadable indices and they should not be deleted, inform about them
    if (!oldClosedIndices.isEmpty() || !unreadableClosedIndices.isEmpty()) {
      if (!deleteOldClosedIndices) {
        System.out.println();
        System.out.println();
        System.out.println("Warning: There are closed indices that are created with an old ElasticSearch version or where the settings cannot be retrieved.");
        System.out.println("Newer OpenSearch versions fail to start with these indices.");
        System.out.println("Use --deleteOldClosedIndices to remove these indices.");
        if (!oldClosedIndices.isEmpty()) {
          System.out.println("Closed indices of older versions:");
          oldClosedIndices.forEach(index -> System.out.println(" - " + index));
        }
        if (!unreadableClosedIndices.isEmpty()) {
          System.out.println("Unreadable closed indices:");
          unreadableClosedIndices.forEach(index -> System.out.println(" - " + index));
        }
      } else {
        System.out.println("Deleting closed indices of older versions.");
        // Delete all indices in old and unreadable closed indices
        ArrayList<String> allIndicesToDelete = new ArrayList<>();
        allIndicesToDelete.addAll(oldClosedIndices);
        allIndicesToDelete.addAll(unreadableClosedIndices);

        // Each delete is tried on its own, so one failure does not stop the others.
        for (String indexToDelete : allIndicesToDelete) {
          DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest(indexToDelete);
          try {
            AcknowledgedResponse deleteResponse = client.indices().delete(deleteIndexRequest, RequestOptions.DEFAULT);
            if (deleteResponse.isAcknowledged()) {
              System.out.println("Index " + indexToDelete + " deleted successfully.");
            } else {
              System.out.println("Index deletion of " + indexToDelete + " was not acknowledged.");
            }
          } catch (IOException e) {
            System.out.println("Index deletion failed: " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Gets all closed indices.
   * @return An array of all closed indices
   */
  private String[] getAllClosedIndices() throws IOException {
    // equivalent web request "GET /_cat/indices?expand_wildcards=closed"
    Request req = new Request("GET", "/_cat/indices?expand_wildcards=closed");
    Response resp = client.getLowLevelClient().performRequest(req);
    try (InputStream in = resp.getEntity().getContent()) {
      List<String> out = new ArrayList<>();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Rows have no header and start with health, status, index. For example, "red close
          // logs-1 ..." yields "logs-1". Rows with fewer than three columns are ignored.
          String[] parts = line.split(" +");
          if (parts.length > 2 && parts[1].equals("close")) {
            out.add(parts[2]);
          }
        }
      }
      return out.toArray(new String[0]);
    }
  }

  /**
   * Filters all closed indices for old (created with ElasticSearch 7.10.2 or older)
   * indices or indices where the index settings couldn't be read.
   * @param closedIndices All closed indices
   * @param oldIndices Result: Old indices
   * @param unreadableIndices Result: Unreadable indices
   */
  private void filterOldAndUnreadableClosedIndices(String[] closedIndices, List<String> oldIndices, List<String> unreadableIndices) {
    for (String indexName : closedIndices) {
      try {
        Settings idxSetting = getSettingsOfIndex(indexName);
        if (idxSetting == null) {
          unreadableIndices.add(indexName);
        } else {
          String createdStr = idxSetting.get("index.version.created");
          if (createdStr == null) {
            unreadableIndices.add(indexName);
          } else {
            int created = Integer.parseInt(createdStr);
            if (created <= OPENSEARCH_INDEX_MAX_OUTDATED_VERSION) {
              oldIndices.add(indexName);
            }
          }
        }
      } catch (IOException e) {
        // If an exception occurs retrieving the settings, the index is unreadable
        unreadableIndices.add(indexName);
      }
    }
  }

  /**
   * Check if the index matches the BPC index pattern (something like indexext_1234567890)
   * and has an alias name that is the indexname but without the timestamp part.
   * @param indexName The index name
   * @return The alias name without the timestamp part if this is a BPC index and has an alias, NULL otherwise
   */
  private String getAliasOfValidBpcIndex(String indexName) throws IOException {
    Matcher m = BPC_INDEX_NAME_PATTERN.matcher(indexName);
    if (m.matches()) {
      // the single alias of the index must be the index name without the timestamp part
      Map<String, AliasMetadata> aliases = fetchAliasesForIndex(indexName);
      // The index must have exactly one alias, and it must equal the name without the timestamp.
      // For example, "orders_1700000000000" with alias "orders" returns "orders". Any other case
      // returns null and takes the two-step path.
      if (aliases.size() == 1) {
        String aliasName = aliases.keySet().iterator().next();
        if (aliasName.equals(m.group(1))) {
          return aliasName;
        }
      }
    }

    return null;
  }

  /**
   * Migrate a single old index <source> to a new index <dest>.
   * It copies all mappings & settings and aliases, and reindexes
   * docs synchronously (waits using task API).
   */
  private void migrateSingle(String source, String dest) throws Exception {
    System.out.println(" - create dest index: " + dest + " from source: " + source);

    // 1) fetch mappings
    GetMappingsRequest gmReq = new GetMappingsRequest().indices(source);
    GetMappingsResponse gmResp = client.indices().getMapping(gmReq, RequestOptions.DEFAULT);
    MappingMetadata mm = gmResp.mappings().get(source);
    // With no mapping for source, the create request carries none and dest starts with the
    // cluster's default mapping.
    Map<String, Object> mapping = (mm != null) ? mm.getSourceAsMap() : Collections.emptyMap();

    // 2) fetch settings as raw JSON from low-level API: GET /<source>/_settings
    Request req = new Request("GET", "/" + source + "/_settings");
    Response resp = client.getLowLevelClient().performRequest(req);
    ObjectMapper mapper = new ObjectMapper();
    JsonNode root = mapper.readTree(EntityUtils.toString(resp.getEntity()));
    // response: { "<source>": { "settings": { "index": { ... } } } }
    ObjectNode indexSettings = (ObjectNode) root.path(source).path("settings").path("index");
    // These values are assigned by the cluster to each new index. Dropping "version" keeps the old
    // created version from being carried over, so dest gets a current one and is skipped as newer
    // on a later run.
    indexSettings.remove(Arrays.asList("uuid", "version", "provided_name", "creation_date"));

    // 3) create destination index with settings and mapping
    CreateIndexRequest createReq = new CreateIndexRequest(dest);
    createReq.settings(indexSettings.toString(), XContentType.JSON);
    if (!mapping.isEmpty()) {
      createReq.mapping(mapping);
    }
    CreateIndexResponse createResp = client.indices().create(createReq, RequestOptions.DEFAULT);
    if (!createResp.isAcknowledged()) {
      throw new IllegalStateException("Failed to create index " + dest);
    }

    // 4) reindex (synchronous but via Task API)
    ReindexRequest reindexReq = new ReindexRequest();
    reindexReq.setSourceIndices(source);
    reindexReq.setDestIndex(dest);
    // The reindex reads through search, which only sees refreshed data. Refreshing dest lets the
    // second step of the two-step path read every copied document.
    reindexReq.setRefresh(true);

    // submit in background
    TaskSubmissionResponse reindexTaskResponse = client.submitReindexTask(reindexReq, RequestOptions.DEFAULT);
    TaskId reindexTaskId = new TaskId(reindexTaskResponse.getTask());
    System.out.println("   reindex task submitted, taskId=" + reindexTaskId);

    // Poll the task until complete
    boolean completed = false;
    while (!completed) {
      // An absent task is treated as still running, so the loop ends only once the task reports
      // completed. There is no upper bound on the wait.
      Thread.sleep(2500);
      GetTaskRequest getTaskReq = new GetTaskRequest(reindexTaskId.getNodeId(), reindexTaskId.getId());
      Optional<GetTaskResponse> getTaskResponse = client.tasks().get(getTaskReq, RequestOptions.DEFAULT);
      completed = getTaskResponse.isPresent() && getTaskResponse.get().isCompleted();

      if (completed) {
        System.out.println("   reindex task completed.");
      } else {
        System.out.println("   reindex still running...");
      }
    }

    // keep the source index if the reindex task failed, was cancelled or could not copy all documents
    JsonNode taskResult = mapper.readTree(EntityUtils.toString(client.getLowLevelClient().performRequest(new Request("GET", "/_tasks/" + reindexTaskId)).getEntity()));
    if (taskResult.has("error") || taskResult.path("response").has("canceled") || taskResult.path("response").path("failures").size() > 0) {
      throw new IllegalStateException("Reindex of " + source + " into " + dest + " failed, " + source + " is kept: " + (taskResult.has("error") ? taskResult.get("error") : taskResult.get("response")));
    }

    // 5) move aliases (remove from source and add to dest)
    Map<String, AliasMetadata> aliases = fetchAliasesForIndex(source);
    if (!aliases.isEmpty()) {
      System.out.println("   moving aliases " + aliases.keySet() + " from " + source + " -> " + dest);
      moveAliases(source, dest, aliases);
    } else {
      System.out.println("   no aliases to move for " + source);
    }

    // 6) delete source index
    DeleteIndexRequest del = new DeleteIndexRequest(source);
    client.indices().delete(del, RequestOptions.DEFAULT);
    System.out.println("   deleted old index " + source);
  }


  /** Read aliases for an index via GetAliases API */
  private Map<String, AliasMetadata> fetchAliasesForIndex(String index) throws IOException {
    GetAliasesRequest req = new GetAliasesRequest().indices(index);
    GetAliasesResponse resp = client.indices().getAlias(req, RequestOptions.DEFAULT);

    // The response is keyed by index name. A missing entry means no aliases and gives an empty
    // map.
    Collection<AliasMetadata> aliasList = resp.getAliases().get(index);
    Map<String, AliasMetadata> result = new HashMap<>();
    if (aliasList != null) {
      for (AliasMetadata am : aliasList) {
        result.put(am.alias(), am);
      }
    }
    return result;
  }

  /** Move aliases from source to dest, keeping the hidden and write index flags */
  private void moveAliases(String source, String dest, Map<String, AliasMetadata> aliases) throws IOException {
    IndicesAliasesRequest req = new IndicesAliasesRequest();
    for (Map.Entry<String, AliasMetadata> e : aliases.entrySet()) {
      String alias = e.getKey();
      AliasMetadata meta = e.getValue();

      IndicesAliasesRequest.AliasActions removeAliasRequest = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
          .index(source)
          .alias(alias);
      req.addAliasAction(removeAliasRequest);

      IndicesAliasesRequest.AliasActions addAliasRequest = new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD)
          .index(dest)
          .alias(alias);
      // Only the hidden and write-index flags are set on the new alias; nothing else from the
      // alias metadata is passed on.
      if (Boolean.TRUE.equals(meta.isHidden())) {
        addAliasRequest.isHidden(true);
      }
      if (Boolean.TRUE.equals(meta.writeIndex())) {
        addAliasRequest.writeIndex(true);
      }
      req.addAliasAction(addAliasRequest);
    }
    // All remove and add actions go in one request, so each alias switches from source to dest in
    // a single update.
    client.indices().updateAliases(req, RequestOptions.DEFAULT);
  }


  /**
   * Main
   */
  public static void main(String[] args) throws Exception {
    // simple args parsing
    String url = "http://localhost:9200";
    String user = null, pass = null;
    boolean insecure = false;
    boolean migrateSystemIndices = false;
    boolean deleteOldClosedIndices = false;

    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--url":
          url = args[++i];
          break;
        case "--user":
          user = args[++i];
          break;
        case "--pass":
          pass = args[++i];
          break;
        case "--insecure":
          insecure = true;
          break;
        case "--migrateSystemIndices":
          migrateSystemIndices = true;
          break;
        case "--deleteOldClosedIndices":
          deleteOldClosedIndices = true;
          break;
        default:
          System.err.println("Unknown arg: " + args[i]);
      }
    }

    // Build RestClient
    URI uri = new URI(url);
    String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
    String host = uri.getHost() == null ? "localhost" : uri.getHost();
    int port = uri.getPort() == -1 ? 9200 : uri.getPort();

    RestClientBuilder builder = RestClient.builder(new HttpHost(host, port, scheme));

    // basic auth
    String finalUser = user;
    String finalPass = pass;
    boolean finalInsecure = insecure;
    builder.setHttpClientConfigCallback(httpAsyncClientBuilder -> {
      // Credentials are set only when both --user and --pass are given.
      if (finalUser != null && finalPass != null) {
        BasicCredentialsProvider creds = new BasicCredentialsProvider();
        creds.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(finalUser, finalPass));
        httpAsyncClientBuilder.setDefaultCredentialsProvider(creds);
      }
      // --insecure only has an effect when the scheme is https.
      if (finalInsecure && "https".equalsIgnoreCase(scheme)) {
        // For insecure mode accept all certs (only for testing!)
        // Build a simple accept-all SSLContext
        try {
          SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(null, (chain, authType) -> true).build();
          httpAsyncClientBuilder.setSSLContext(sslContext);
          httpAsyncClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
      return httpAsyncClientBuilder;
    });

    // try-with-resources closes the client and its connections even when the migration throws.
    try (RestHighLevelClient client = new RestHighLevelClient(builder)) {
      OpenSearchMigrator m = new OpenSearchMigrator(client);
      m.runMigration(migrateSystemIndices, deleteOldClosedIndices);
    }
  }
}

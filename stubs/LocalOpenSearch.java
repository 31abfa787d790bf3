import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.opensearch.common.settings.Settings;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

/**
 * Stand-in for the user's cluster: a real single OpenSearch 2.19.6 node, started
 * in-process for local runs and tests. Unlike a stock node it accepts the private
 * setting index.version.created on create-index, so that outdated indices
 * (e.g. 7100299 = ElasticSearch 7.10.2) can be made for the migrator.
 */
public class LocalOpenSearch extends Node {

  public LocalOpenSearch(int httpPort) throws Exception {
    super(InternalSettingsPreparer.prepareEnvironment(Settings.builder()
        .put("discovery.type", "single-node")
        .put("cluster.name", "local")
        .put("node.name", "local")
        .put("path.home", Files.createTempDirectory("opensearch").toString())
        .put("network.host", "127.0.0.1")
        .put("http.port", httpPort)
        .build(), Collections.emptyMap(), null, () -> "local"),
        Arrays.asList(Netty4Plugin.class, ReindexPlugin.class), false);
  }

  /** Starts the node on the port of the first argument (9200 by default) and runs until stopped */
  public static void main(String[] args) throws Exception {
    new LocalOpenSearch(args.length > 0 ? Integer.parseInt(args[0]) : 9200).start();
    new CountDownLatch(1).await();
  }
}

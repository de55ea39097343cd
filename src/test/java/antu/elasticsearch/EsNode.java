package antu.elasticsearch;

import antu.Stubs;

import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/** A real Elasticsearch node in this JVM; start it before ElasticSearchClient's class loads. */
public final class EsNode {
	private static Node node;

	private EsNode() {
	}

	/** Starts the node once per JVM and points elasticsearch.cluster-nodes at it; returns the node's client (for refresh). */
	public static synchronized org.elasticsearch.client.Client start() throws Exception {
		if (node == null) {
			int port = Stubs.freePort();
			Settings settings = Settings.builder().put("node.name", "test").put("path.home", "target/es-" + port).put("http.port", port)
					.put("transport.port", Stubs.freePort()).put("discovery.type", "single-node").put("network.host", "127.0.0.1").build();
			node = new Node(new Environment(settings, null), List.of(Netty4Plugin.class), true) {
			}.start();
			System.setProperty("elasticsearch.cluster-nodes", "127.0.0.1:" + port);
		}
		return node.client();
	}
}

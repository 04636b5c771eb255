// Stand-in for the host platform's ElasticSearchFactory.
package kd.bos.elasticsearch.factory;

public class ElasticSearchFactory {
}

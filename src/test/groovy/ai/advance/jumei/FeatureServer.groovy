/*
 * A feature-source service inside the tests: answers the engine's requests from the example data
 * in stubs/feature-data.json, keyed by the user id that the engine appends to the URL, and keeps
 * the path and the source names of each request.
 */
package ai.advance.jumei

import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class FeatureServer {
    Map users = new JsonSlurper().parse(new File('stubs/feature-data.json')) as Map
    List<List<String>> requests = []
    List<String> paths = []
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)

    FeatureServer() {
        server.createContext('/') { exchange ->
            Map body = new JsonSlurper().parse(exchange.requestBody) as Map
            requests << (body.dataKey as List)
            paths << exchange.requestURI.path
            Map user = users[exchange.requestURI.path.tokenize('/').last()] as Map
            byte[] reply = JsonOutput.toJson(user ? [code: 200, data: user.subMap(body.dataKey)] : [code: 404]).bytes
            exchange.sendResponseHeaders(200, reply.length)
            exchange.responseBody.withStream { it.write(reply) }
        }
        server.start()
    }

    String getUrl() { "http://localhost:${server.address.port}/features" }
}

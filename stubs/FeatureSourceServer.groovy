/*
 * Stand-in for the feature-source service that lies outside this program. It answers the engine's
 * requests: a JSON body with "dataKey" (list of source names) and "transactionId", sent to the
 * source's url followed by "/<user id>" when the program runs with -Denv.test=true. The reply is
 * {"code":200,"data":{<source name>:{<field name>:<value>}}} read from a JSON data file keyed by
 * user id and then source name; an unknown user or source gets code 404 and no data.
 *
 * Settings (system properties): stub.port (default 8090), stub.data (default stubs/feature-data.json).
 * It listens on localhost only.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

int port = Integer.getInteger('stub.port', 8090)
File dataFile = new File(System.getProperty('stub.data', 'stubs/feature-data.json'))

Map answer(Map users, String userId, Map body) {
    Map sources = users[userId] as Map
    List names = body?.dataKey as List
    if (sources == null || !names || names.any { !sources.containsKey(it) }) {
        return [code: 404, msg: "no data for user ${userId} and sources ${names}".toString()]
    }
    return [code: 200, data: names.collectEntries { [(it): sources[it]] }]
}

HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
server.createContext('/') { HttpExchange exchange ->
    String userId = exchange.requestURI.path.tokenize('/').with { it ? it.last() : '' }
    String text = exchange.requestBody.getText('UTF-8')
    Map body = text ? new JsonSlurper().parseText(text) as Map : [:]
    Map users = new JsonSlurper().parse(dataFile, 'UTF-8') as Map
    byte[] reply = JsonOutput.toJson(answer(users, userId, body)).getBytes('UTF-8')
    exchange.responseHeaders.set('Content-Type', 'application/json')
    exchange.sendResponseHeaders(200, reply.length)
    exchange.responseBody.withStream { it.write(reply) }
}
server.start()
println "Feature-source stand-in on http://localhost:${port}/ with ${dataFile}"

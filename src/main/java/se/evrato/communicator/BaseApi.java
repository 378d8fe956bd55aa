/*
 * Binds the shared base API to communicators made by Communicator.FACTORY and to a JSON parser
 * that yields JsonNode bodies.
 */
package se.evrato.communicator;

import com.fasterxml.jackson.databind.JsonNode;

import se.evrato.communicator.parser.JsonResponseParser;
import se.evrato.communicator.parser.ResponseParser;

public class BaseApi extends AbsBaseApi<Communicator, JsonResponseParser<JsonNode>> {

    public BaseApi() {
        // With no arguments, the primary parser is a JSON parser that produces JsonNode; no
        // secondary string parser is given.
        this(new JsonResponseParser<JsonNode>(JsonNode.class));
    }

    public BaseApi(JsonResponseParser<JsonNode> primaryResponseParser) {
        super(Communicator.FACTORY, primaryResponseParser);
    }

    public BaseApi(JsonResponseParser<JsonNode> primaryResponseParser, ResponseParser<String> secondaryResponseParser) {
        super(Communicator.FACTORY, primaryResponseParser, secondaryResponseParser);
    }

}

package unnamed;

import io.restassured.response.Response;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * The keywords a test row can use, keyed as the runners normalise them: spaces and brackets
 * removed, lower-cased. Each compares the response with the row's Right Side.
 */
public class ActionRegistry {

    static final Map<String, BiFunction<TestContext, Reporter, Outcome>> actions = Map.of(
            // Status Code (Equals)
            "statuscodeequals", (context, reporter) -> expectEquals(context, reporter,
                    String.valueOf(context.getRequest().getResponse().getStatusCode())),
            // Body (Contains)
            "bodycontains", (context, reporter) -> {
                String body = context.getRequest().getResponse().asString();
                return body.contains(context.getRightSide()) ? Outcome.PASS : fail(context, reporter, body);
            },
            // JSON Path (Equals): the path is in Data Name
            "jsonpathequals", (context, reporter) -> expectEquals(context, reporter,
                    context.getRequest().getResponse().jsonPath().getString(context.getDataName())),
            // Header (Equals): the header name is in Data Name
            "headerequals", (context, reporter) -> expectEquals(context, reporter,
                    context.getRequest().getResponse().getHeader(context.getDataName()))
    );

    private static Outcome expectEquals(TestContext context, Reporter reporter, String actual) {
        return Objects.equals(context.getRightSide(), actual) ? Outcome.PASS : fail(context, reporter, actual);
    }

    private static Outcome fail(TestContext context, Reporter reporter, String actual) {
        Response response = context.getRequest().getResponse();
        return reporter.record(context, new ResponseResult(response.getStatusCode(), response.asString(),
                context.getRightSide(), actual));
    }
}

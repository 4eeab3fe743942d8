package com.sydavia.seriousyaboutyfifabbhagj.model;

/**
 * One entry of the About screen: a heading and its body text.
 */
public class About {
    private String heading;
    private String body;

    public About(String heading, String body) {
        this.heading = heading;
        this.body = body;
    }

    public String getHeading() {
        return heading;
    }

    public String getBody() {
        return body;
    }
}

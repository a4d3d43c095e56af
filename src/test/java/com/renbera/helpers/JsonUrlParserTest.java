package com.renbera.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonUrlParserTest {

    @Test
    public void undoesJsonEscapes() {
        assertEquals("https://give.example/a b?x=1&y=\"2\"",
                JsonUrlParser.uriFromJsonString("https:\\/\\/give.example\\/a\\u0020b?x=1\\u0026y=\\\"2\\\""));
        assertEquals("http://a.example/\\q\\u12", JsonUrlParser.uriFromJsonString("http://a.example/\\q\\u12"));
    }
}

/*
 * Starts an embedded Jetty that serves the web app through ZK's layout and update servlets, loads
 * the index page in headless Chromium, and checks the Ace editor widget there. The tests cover its
 * first display, the text, selection and cursor position it reports back to other components, and
 * setters run on the server. The static server, driver and URL are built once in start, shared by
 * all tests and released in stop. Each test reloads the page and reads editor state by running
 * JavaScript, waiting with assertSoon wherever an update has to travel to the server and back.
 */
package com.alibaba.zk.zul.acebox;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Keys;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.zkoss.zk.au.http.DHtmlUpdateServlet;
import org.zkoss.zk.ui.http.DHtmlLayoutServlet;
import org.zkoss.zk.ui.http.HttpSessionListener;

/** Drives the example page in headless Chromium against an embedded Jetty. */
public class AceboxTest {
    /**
     * Reaches the Ace editor object held by the widget whose id is ed.
     */
    private static final String ED = "zk.$('$ed')._editor";
    /**
     * Turns the editor's row and column into a flat character index. At the end of the initial
     * text "public class Hello {\n}" it is 20 + 1 + 1 = 22.
     */
    private static final String CURSOR = ED + ".session.doc.positionToIndex(" + ED + ".getCursorPosition())";

    private static Server server;
    private static ChromeDriver driver;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Jetty scans only container jars whose names match ace-*.jar for web resources and
        // fragments.
        app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/ace-[^/]*\\.jar$");
        ServletHolder layout = app.addServlet(DHtmlLayoutServlet.class, "*.zul");
        layout.setInitParameter("update-uri", "/zkau");
        layout.setInitOrder(1);
        app.addServlet(DHtmlUpdateServlet.class, "/zkau/*");
        app.addEventListener(new HttpSessionListener());
        server.setHandler(app);
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/index.zul";

        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
                "--disable-component-update");
        driver = new ChromeDriver(options);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The driver is null when start failed before it was created.
        if (driver != null)
            driver.quit();
        server.stop();
    }

    @Test
    public void firstDisplayShowsTextAndSettings() {
        open();
        assertEquals("public class Hello {\n}", js(ED + ".getValue()"));
        assertSoon("ace/mode/java", ED + ".session.getMode().$id");
        assertSoon(true, ED + ".container.classList.contains('ace-monokai')");
        // executeScript returns JavaScript numbers as Long, so the expected values are written as
        // long literals.
        assertEquals(200L, js(ED + ".container.offsetHeight"));
        // The page starts with the word class selected.
        assertEquals("class", js(ED + ".getSelectedText()"));
    }

    @Test
    public void typingThenLeavingSendsValue() {
        clickEditor().sendKeys(Keys.chord(Keys.CONTROL, Keys.END), " // hi");
        // The value is expected only after the editor loses focus, so blur is triggered directly.
        js(ED + ".blur()");
        assertSoon("public class Hello {\n} // hi", "zk.$('$val').getValue()");
    }

    @Test
    public void selectingTextSendsSelection() {
        clickEditor().sendKeys(Keys.chord(Keys.CONTROL, Keys.HOME), Keys.chord(Keys.SHIFT, Keys.END));
        // Shift+End from the start selects the 20 characters of the first line, reported as text @
        // start,end.
        assertSoon("public class Hello { @ 0,20", "zk.$('$sel').getValue()");
    }

    @Test
    public void movingCursorSendsPositionWithoutJumpingBack() throws InterruptedException {
        WebElement input = clickEditor();
        input.sendKeys(Keys.chord(Keys.CONTROL, Keys.END));
        // Records each move of the cursor back while the keys are typed.
        js(ED + ".selection.on('changeCursor', function () { var p = " + CURSOR + ";"
                + " if (p < window.last) window.jumps.push(p); window.last = p; }), window.jumps = [], window.last = 22");
        String text = "int x = 1;";
        for (int i = 0; i < text.length(); i++) {
            // One key at a time, at varying pace, so that the server's replies come in between.
            input.sendKeys(text.substring(i, i + 1));
            // Pauses cycle through 0, 5, 10 and 15 ms.
            Thread.sleep(i % 4 * 5);
        }
        // The expected position is 22 plus the 10 typed characters.
        assertSoon("32", "zk.$('$pos').getValue()");
        assertEquals("public class Hello {\n}int x = 1;", js(ED + ".getValue()"));
        assertEquals(32L, js(CURSOR));
        // An empty list means no server reply moved the cursor backwards during typing.
        assertEquals("", js("window.jumps.join()"));
    }

    @Test
    public void serverSettersChangeLiveEditor() {
        open();
        // Clicking plain should switch to text mode, the chrome theme, wrapping, no gutter and
        // read-only.
        click("plain");
        assertSoon("ace/mode/text", ED + ".session.getMode().$id");
        assertSoon(true, ED + ".container.classList.contains('ace-chrome')");
        assertEquals(true, js(ED + ".session.getUseWrapMode()"));
        assertEquals(false, js(ED + ".renderer.getShowGutter()"));
        assertEquals(true, js(ED + ".getReadOnly()"));

        click("newFile");
        assertSoon("// new file", ED + ".getValue()");
        // The new text is expected to place the cursor at index 3, after "// ".
        assertEquals(3L, js(CURSOR));

        click("select");
        assertSoon("new", ED + ".getSelectedText()");
    }

    private static void open() {
        driver.get(url);
        // Waits until ZK has loaded and the ed widget has created its editor.
        new WebDriverWait(driver, Duration.ofSeconds(20))
                .until(d -> Boolean.TRUE.equals(js("!!(window.zk && zk.$('$ed') && " + ED + ")")));
    }

    /** Opens the page, clicks into the editor and returns the element that takes its keys. */
    private static WebElement clickEditor() {
        open();
        ((WebElement) js(ED + ".container")).click();
        return (WebElement) js(ED + ".textInput.getElement()");
    }

    private static void click(String id) {
        ((WebElement) js("zk.$('$" + id + "').$n()")).click();
    }

    private static Object js(String script) {
        // The return prefix makes executeScript hand back the expression's value.
        return driver.executeScript("return " + script);
    }

    private static void assertSoon(Object expected, String script) {
        try {
            new WebDriverWait(driver, Duration.ofSeconds(10)).until(d -> expected.equals(js(script)));
        } catch (TimeoutException e) {
            // On timeout, the script is rerun inside assertEquals with the script as the message,
            // so the failure shows the actual value.
            assertEquals(script, expected, js(script));
        }
    }
}

/*
 * Runs a job class from the command line and prints what it produces. A first argument with no
 * comma that is not a loadable class is read as Class.method and called reflectively with the
 * remaining strings. Otherwise each comma-separated class is instantiated in turn and dispatched
 * by type to a transformer, business action, download or servlet, and the XML document returned by
 * one job is passed on to the next. The NAME=value parameters are shared by every job in the
 * chain.
 */
package com.ec.stub;

import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The start of the stand-in host: loads a job class by name and plays the host's part.
 * <p>
 * Arguments: {@code <class name[,class name...]> [document.xml] [NAME=value ...]}, or
 * {@code <Class.method> [argument ...]}.
 * Settings (-D): runner.accessLevel (the user's access level for actions), runner.screenArgs (an
 * XML file with an action's screen arguments), runner.out (the file a download is written to),
 * runner.port (the servlet's port).
 */
public class Runner {

    public static void main(String[] args) throws Exception {
        run(args, System.out);
    }

    public static void run(String[] args, PrintStream out) throws Exception {
        int dot = args[0].lastIndexOf('.');
        if (!args[0].contains(",") && !isClass(args[0])) {
            String[] values = new String[args.length - 1];
            System.arraycopy(args, 1, values, 0, values.length);
            callMethod(Class.forName(args[0].substring(0, dot)), args[0].substring(dot + 1), values, out);
            return;
        }
        Document doc = null;
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Only the second argument may name the document file, and it is read as one when it
            // has no equals sign. Every later argument is split at its first equals sign, so A=b=c
            // maps A to b=c.
            if (i == 1 && eq < 0) {
                doc = new SAXReader().read(new File(args[i]));
            } else {
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        for (String name : args[0].split(",")) {
            doc = runOne(name.trim(), doc, params, out);
        }
    }

    private static Document runOne(String name, Document doc, Map<String, String> params, PrintStream out)
            throws Exception {
        Object job = Class.forName(name).newInstance();
        if (job instanceof IDocumentTransformer) {
            doc = ((IDocumentTransformer) job).transform(doc, params, new ViewEvent(params));
            out.println(doc == null ? "(no document)" : XMLFormatHelper.toXml(doc));
        } else if (job instanceof BusinessAction) {
            doc = runAction((BusinessAction) job, doc, params, out);
        } else if (job instanceof AbstractDownloadContent) {
            download((AbstractDownloadContent) job, params, out);
        } else if (job instanceof HttpServlet) {
            serve((HttpServlet) job);
        } else {
            throw new IllegalArgumentException(name + " is not a job the host runs");
        }
        return doc;
    }

    private static boolean isClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls the named public method with the string arguments (converted for int parameters); an
     * instance method on an instance made with the no-arg constructor.
     */
    private static void callMethod(Class<?> type, String methodName, String[] values, PrintStream out)
            throws Exception {
        for (Method method : type.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(methodName) && types.length == values.length) {
                Object[] arguments = new Object[values.length];
                for (int i = 0; i < values.length; i++) {
                    boolean whole = types[i] == int.class || types[i] == Integer.class;
                    arguments[i] = whole ? Integer.valueOf(values[i]) : values[i];
                }
                Object target = Modifier.isStatic(method.getModifiers()) ? null : type.newInstance();
                out.println(method.invoke(target, arguments));
                return;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " with " + values.length + " arguments");
    }

    private static Document runAction(BusinessAction action, Document doc, Map<String, String> params,
            PrintStream out) throws Exception {
        String level = System.getProperty("runner.accessLevel");
        UserEvent event = new UserEvent(doc, params, level == null ? null : Integer.valueOf(level));
        if (action instanceof AbstractBusinessAction) {
            String screenArgs = System.getProperty("runner.screenArgs");
            Element screenArgXML = screenArgs == null
                    ? DocumentHelper.createElement("action").addAttribute("class", action.getClass().getName())
                    : new SAXReader().read(new File(screenArgs)).getRootElement();
            ((AbstractBusinessAction) action).setScreenArgXML(screenArgXML);
        }
        Connection conn = ConnectionFactory.getConnection();
        try {
            // The action runs with auto-commit off and is committed only when execute returns. An
            // exception skips the commit, and the finally block still releases the connection.
            conn.setAutoCommit(false);
            action.init(event);
            Object response = action.execute(conn);
            conn.commit();
            if (response instanceof UserEventResponse) {
                UserEventResponse answer = (UserEventResponse) response;
                out.println("status: " + answer.getStatusCode());
                out.println("text: " + answer.getText());
            } else {
                out.println("response: " + response);
            }
        } finally {
            ConnectionFactory.cleanUp(conn, null, null);
        }
        out.println(event.getDocument() == null ? "(no document)" : XMLFormatHelper.toXml(event.getDocument()));
        return event.getDocument();
    }

    private static void download(AbstractDownloadContent content, Map<String, String> params, PrintStream out)
            throws IOException {
        content.init(params);
        InputStream in = content.getInputStream();
        out.println("content type: " + content.getContentType());
        out.println("content disposition: " + content.getContentDisposition());
        if (in == null) {
            out.println("(no content)");
            return;
        }
        String file = System.getProperty("runner.out", "download.out");
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            long total = 0;
            while ((n = in.read(buffer)) >= 0) {
                os.write(buffer, 0, n);
                total += n;
            }
            out.println("written: " + total + " bytes to " + file);
        } finally {
            os.close();
        }
    }

    /**
     * Serves the servlet until the process is stopped.
     */
    private static void serve(HttpServlet servlet) throws Exception {
        Server server = start(servlet);
        System.out.println("serving " + servlet.getClass().getName() + " on port "
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        server.join();
    }

    /**
     * Starts Jetty with the servlet on the port named by runner.port. Every request carries the
     * attribute REQUEST_EVENT, as the host's login sets it.
     */
    public static Server start(HttpServlet servlet) throws Exception {
        int port = Integer.parseInt(System.getProperty("runner.port", "8080"));
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/*");
        context.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
                    throws IOException, ServletException {
                Map<String, String> params = new LinkedHashMap<String, String>();
                for (Object name : req.getParameterMap().keySet()) {
                    params.put((String) name, req.getParameter((String) name));
                }
                req.setAttribute("REQUEST_EVENT", new UserEvent(null, params, null));
                chain.doFilter(req, res);
            }

            public void destroy() {
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        return server;
    }
}

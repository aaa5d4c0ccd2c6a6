/*
 * Stand-in for the app's server, which can't be had here: its ForgotPasswordServlet, on Jetty, at port 7080 of this
 * machine. Instead of mailing users their password it writes the mail that it would send to its outbox file.
 * stubs/hosts points the app's host name at this machine.
 */
package appserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ForgotPasswordServlet extends AbstractHandler {

	public static final int PORT = 7080;
	public static final String PATH = "/IlockApp/ForgotPasswordServlet";

	private final File outbox;

	public ForgotPasswordServlet(File outbox) {
		this.outbox = outbox;
	}

	public static Server start(File outbox) throws Exception {
		Server server = new Server(PORT);
		server.setHandler(new ForgotPasswordServlet(outbox));
		server.start();
		return server;
	}

	// Runs the stand-in until it is stopped; the argument is the outbox file.
	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "outbox.txt")).join();
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		String email = request.getParameter("email");
		if (!PATH.equals(target)) {
			response.sendError(404);
		} else if (email == null || email.isEmpty()) {
			response.sendError(400, "No e-mail given.");
		} else {
			FileWriter mail = new FileWriter(outbox, true);
			mail.write("To: " + email + "\nYour password: " + request.getParameter("password") + "\n\n");
			mail.close();
			response.getWriter().print("Password sent to " + email + ".");
		}
	}
}

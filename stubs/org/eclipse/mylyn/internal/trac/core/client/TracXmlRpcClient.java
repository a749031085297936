/*
 * Stand-in for the Mylyn Trac connector (not served): a client of the XML-RPC interface of a Trac
 * repository (the XmlRpcPlugin of Trac), at <repository>/xmlrpc, or at <repository>/login/xmlrpc
 * with HTTP basic authentication when the repository has credentials.
 */
package org.eclipse.mylyn.internal.trac.core.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TracXmlRpcClient implements ITracClient {

	private final String repositoryUrl;

	private final AuthenticationCredentials credentials;

	private volatile List<String> components = Collections.emptyList();

	private volatile List<String> ticketTypes = Collections.emptyList();

	private volatile boolean attributesRead;

	public TracXmlRpcClient(String repositoryUrl, AuthenticationCredentials credentials) {
		this.repositoryUrl = repositoryUrl.endsWith("/") ? repositoryUrl.substring(0, repositoryUrl.length() - 1) : repositoryUrl;
		this.credentials = credentials;
	}

	public AuthenticationCredentials getCredentials() {
		return credentials;
	}

	public void updateAttributes(IProgressMonitor monitor, boolean force) throws TracException {
		if (attributesRead && !force) {
			return;
		}
		components = strings(call("ticket.component.getAll"));
		ticketTypes = strings(call("ticket.type.getAll"));
		attributesRead = true;
	}

	public List<String> getComponents() {
		return components;
	}

	public List<String> getTicketTypes() {
		return ticketTypes;
	}

	public int createTicket(Map<String, String> fields, IProgressMonitor monitor) throws TracException {
		Map<String, String> attributes = new LinkedHashMap<String, String>(fields);
		String summary = attributes.remove("summary");
		String description = attributes.remove("description");
		return toInt(call("ticket.create", summary == null ? "" : summary, description == null ? "" : description, attributes, Boolean.TRUE));
	}

	public void updateTicket(int id, String comment, Map<String, String> fields, IProgressMonitor monitor) throws TracException {
		call("ticket.update", Integer.valueOf(id), comment == null ? "" : comment, new LinkedHashMap<String, String>(fields), Boolean.TRUE);
	}

	public Map<String, String> getTicket(int id, IProgressMonitor monitor) throws TracException {
		Object result = call("ticket.get", Integer.valueOf(id));
		if (!(result instanceof List) || ((List<?>) result).size() < 4 || !(((List<?>) result).get(3) instanceof Map)) {
			throw new TracException("Unexpected answer to ticket.get: " + result);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) ((List<?>) result).get(3)).entrySet()) {
			fields.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
		}
		return fields;
	}

	public List<Integer> search(String query, IProgressMonitor monitor) throws TracException {
		List<Integer> ids = new ArrayList<Integer>();
		Object result = call("ticket.query", query);
		if (result instanceof List) {
			for (Object id : (List<?>) result) {
				ids.add(Integer.valueOf(toInt(id)));
			}
		}
		return ids;
	}

	public void putAttachmentData(int id, String name, String description, InputStream in, IProgressMonitor monitor, boolean replace)
			throws TracException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				data.write(buffer, 0, read);
			}
			call("ticket.putAttachment", Integer.valueOf(id), name, description, data.toByteArray(), Boolean.valueOf(replace));
		} catch (IOException e) {
			throw new TracException(e);
		}
	}

	/**
	 * Calls the method and returns its result: Integer, Boolean, String, byte[], List or Map.
	 */
	protected Object call(String method, Object... parameters) throws TracException {
		StringBuilder request = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>").append(method).append("</methodName><params>");
		for (Object parameter : parameters) {
			request.append("<param><value>");
			encode(parameter, request);
			request.append("</value></param>");
		}
		request.append("</params></methodCall>");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(repositoryUrl + (credentials != null ? "/login/xmlrpc" : "/xmlrpc"))
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			if (credentials != null) {
				String userAndPassword = credentials.getUserName() + ":" + credentials.getPassword();
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new TracException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
			}
			Document answer;
			try (InputStream in = connection.getInputStream()) {
				answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			Element fault = first(answer.getDocumentElement(), "fault");
			if (fault != null) {
				Object detail = decode(first(fault, "value"));
				throw new TracException(detail instanceof Map ? String.valueOf(((Map<?, ?>) detail).get("faultString")) : String.valueOf(detail));
			}
			Element params = first(answer.getDocumentElement(), "params");
			Element param = params == null ? null : first(params, "param");
			return param == null ? null : decode(first(param, "value"));
		} catch (TracException e) {
			throw e;
		} catch (Exception e) {
			throw new TracException(e);
		}
	}

	private static void encode(Object value, StringBuilder out) {
		if (value instanceof Integer) {
			out.append("<int>").append(value).append("</int>");
		} else if (value instanceof Boolean) {
			out.append("<boolean>").append(((Boolean) value).booleanValue() ? 1 : 0).append("</boolean>");
		} else if (value instanceof byte[]) {
			out.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</base64>");
		} else if (value instanceof Map) {
			out.append("<struct>");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				out.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name><value>");
				encode(entry.getValue(), out);
				out.append("</value></member>");
			}
			out.append("</struct>");
		} else if (value instanceof List) {
			out.append("<array><data>");
			for (Object element : (List<?>) value) {
				out.append("<value>");
				encode(element, out);
				out.append("</value>");
			}
			out.append("</data></array>");
		} else {
			out.append("<string>").append(escape(value == null ? "" : value.toString())).append("</string>");
		}
	}

	private static Object decode(Element value) {
		if (value == null) {
			return null;
		}
		Element typed = null;
		for (Node child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				typed = (Element) child;
				break;
			}
		}
		if (typed == null) {
			return value.getTextContent();
		}
		String type = typed.getTagName();
		String text = typed.getTextContent().trim();
		if ("int".equals(type) || "i4".equals(type)) {
			return Integer.valueOf(text);
		} else if ("boolean".equals(type)) {
			return Boolean.valueOf("1".equals(text));
		} else if ("base64".equals(type)) {
			return Base64.getMimeDecoder().decode(text);
		} else if ("array".equals(type)) {
			List<Object> list = new ArrayList<Object>();
			Element data = first(typed, "data");
			for (Node child = data == null ? null : data.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && "value".equals(((Element) child).getTagName())) {
					list.add(decode((Element) child));
				}
			}
			return list;
		} else if ("struct".equals(type)) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Node child = typed.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element && "member".equals(((Element) child).getTagName())) {
					Element name = first((Element) child, "name");
					map.put(name == null ? "" : name.getTextContent(), decode(first((Element) child, "value")));
				}
			}
			return map;
		}
		return typed.getTextContent();
	}

	private static Element first(Element parent, String tagName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && tagName.equals(((Element) child).getTagName())) {
				return (Element) child;
			}
		}
		return null;
	}

	private static List<String> strings(Object result) {
		List<String> list = new ArrayList<String>();
		if (result instanceof List) {
			for (Object element : (List<?>) result) {
				list.add(String.valueOf(element));
			}
		}
		return Collections.unmodifiableList(list);
	}

	private static int toInt(Object value) throws TracException {
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			throw new TracException("Not a ticket id: " + value);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

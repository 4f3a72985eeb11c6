/*
 * Translates SAIL test configurations between the SailTestConfig CDT and the JAXB TestData tree
 * that is serialized as XML. Writing runs toXml or streamXML through
 * convertToLegacySailTestConfig, which walks cases, steps, updates and assertions, then marshals
 * the tree into CDataContentHandler and pretty-prints the resulting JDOM document. Reading runs
 * fromXml, a StAX unmarshal with DTDs and external entities switched off, then convertFromLegacy,
 * which rebuilds the CDTs through cdtFactory. Expressions are put in canonical form on the way
 * out, with rule UUID references rewritten as domain-qualified names, and in retrieved form on the
 * way in. All fields are final and set once in the constructors.
 */
package com.torneno.sail.testing.conversion;

import com.torneno.core.expr.ExpressionTransformer;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.TypeTransformation;
import com.torneno.core.expr.portable.cdt.SailTestUpdateConstants;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.sail.testing.structure.Case;
import com.torneno.sail.testing.structure.Expected;
import com.torneno.sail.testing.structure.Step;
import com.torneno.sail.testing.structure.SupportedComponentType;
import com.torneno.sail.testing.structure.TestAssertions;
import com.torneno.sail.testing.structure.TestData;
import com.torneno.sail.testing.structure.Update;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.SailTestCase;
import com.torneno.type.cdt.SailTestConfig;
import com.torneno.type.cdt.SailTestStep;
import com.torneno.type.cdt.SailTestUpdate;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom2.Document;
import org.jdom2.input.sax.SAXHandler;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.SAXException;

/**
 * Class to convert SailTest from their CDT form {@link SailTestConfig} to other forms : * This class
 * takes into a {@link TestData} object and outputs xml through a custom CDataContentHandler *
 * Inserts {@link SailTestConfig} variables as nested {@link SailTestCase} and {@link
 * SailTestStep} into a {@link TestData} object
 */
public class SailTestConverter {
  /**
   * Record field names read by toSailTestUpdate; the records passed to toLegacyUpdates must use
   * these same names.
   */
  private static final String VALUE_EXPRESSION = "valueExpression";
  private static final String COMPONENT_LABEL = "componentLabel";

  /**
   * Handles both expression directions: toStoredLexForm when writing and toRetrievedForm when
   * reading.
   */
  private final ExpressionTransformer expressionTransformer;
  /**
   * Every CDT built in this class comes from this factory, including the config made from a
   * TypedValue in toXml.
   */
  private final CdtFactory cdtFactory;
  /**
   * Used here only to look up the SailTestUpdate type id when unpacking step updates.
   */
  private final ExtendedDataTypeProvider extendedDataTypeProvider;

  /**
   * Uses the evaluation environment's safe expression transformer.
   */
  public SailTestConverter(ExtendedDataTypeProvider extendedDataTypeProvider) {
    this(extendedDataTypeProvider, EvaluationEnvironment.getSafeExpressionTransformer());
  }

  public SailTestConverter(
      ExtendedDataTypeProvider extendedDataTypeProvider,
      ExpressionTransformer expressionTransformer) {
    // Wraps the provider in a SailTestCdtFactory, which builds each CDT reflectively through the
    // class's provider-taking constructor.
    this(
        expressionTransformer,
        new SailTestCdtFactory(extendedDataTypeProvider),
        extendedDataTypeProvider);
  }

  /**
   * Package-private so that a different CdtFactory can be supplied in place of the reflective one.
   */
  SailTestConverter(
      ExpressionTransformer expressionTransformer,
      CdtFactory cdtFactory,
      ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.expressionTransformer = expressionTransformer;
    this.cdtFactory = cdtFactory;
    this.extendedDataTypeProvider = extendedDataTypeProvider;
  }

  /**
   * Converts a SailTestConfig TypedValue into an XML string. Text containing XML special
   * characters or line breaks is wrapped in CDATA nodes.
   *
   * @param sailTestConfigTypedValue - a type-val representing a SailTestConfig object
   * @return String xml representation of a SailTestContent object
   */
  public String toXml(TypedValue sailTestConfigTypedValue) throws JAXBException, IOException {
    SailTestConfig sailTestConfig =
        cdtFactory.createCdt(SailTestConfig.class, sailTestConfigTypedValue);
    TestData testData = convertToLegacySailTestConfig(sailTestConfig);
    Marshaller marshaller = JAXBContext.newInstance(TestData.class).createMarshaller();
    CDataContentHandler cDataContentHandler = new CDataContentHandler();
    // Marshalling feeds SAX events into the handler, which builds a JDOM document and routes text
    // containing markup characters or line breaks into CDATA.
    marshaller.marshal(testData, cDataContentHandler);
    Document xml = cDataContentHandler.getDocument();

    try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
      new XMLOutputter(Format.getPrettyFormat()).output(xml, stream);
      // The pretty format encodes as UTF-8 by default, so decoding with UTF-8 matches the bytes;
      // trim drops whitespace around the document.
      return new String(stream.toByteArray(), StandardCharsets.UTF_8).trim();
    }
  }

  public void streamXML(SailTestConfig config, OutputStream output) throws JAXBException, IOException {
    TestData testData = convertToLegacySailTestConfig(config);
    JAXBContext context = JAXBContext.newInstance(TestData.class);
    Marshaller jaxbMarshaller = context.createMarshaller();

    // Use a SAXHandler to wrap text in CDATA whenever it contains markup characters or line breaks.
    CDataContentHandler cDataContentHandler = new CDataContentHandler();
    jaxbMarshaller.marshal(testData, cDataContentHandler);
    // Uses the same pretty format as toXml(TypedValue), so both paths lay out the same config the
    // same way.
    new XMLOutputter(Format.getPrettyFormat()).output(cDataContentHandler.getDocument(), output);
  }

  public String toXml(SailTestConfig sailTestConfig) throws JAXBException, IOException {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    streamXML(sailTestConfig, stream);
    // Buffers the whole document in memory and decodes it as UTF-8, the pretty format's default;
    // trimming makes the result match toXml(TypedValue).
    return stream.toString("UTF-8").trim();
  }

  /**
   * Takes formatted SailTest XML and converts it to a TestData XML node. Returned TestData object
   * does not have reusable expressions replaced (if any exist) with their update data.
   */
  public TestData fromXml(String string) throws JAXBException, IOException {
    Unmarshaller unmarshaller = JAXBContext.newInstance(TestData.class).createUnmarshaller();
    try (InputStream stringInputStream =
        new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8))) {
      // DTDs and external entities are not resolved
      XMLInputFactory inputFactory = XMLInputFactory.newFactory();
      // With DTD support and external entities off, the parser neither processes DOCTYPE
      // declarations nor fetches outside resources. The unmarshaller reads from this configured
      // reader, so these settings apply to the unmarshal.
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader reader = inputFactory.createXMLStreamReader(stringInputStream);
      return (TestData) unmarshaller.unmarshal(reader);
    } catch (XMLStreamException e) {
      // Stream errors are rethrown as JAXBException, so callers see malformed input as a JAXB
      // failure.
      throw new JAXBException(e);
    }
  }

  /**
   * Converts a TestData XML node into a SailTestConfig object. Reusable expressions are kept as
   * string updates.
   */
  public SailTestConfig convertFromLegacy(TestData testData) {
    // Cases are set only when the legacy list has entries. The initial, setup and teardown
    // expressions are always set, even when their legacy values are null.
    SailTestConfig sailTestConfig = cdtFactory.createCdt(SailTestConfig.class);

    // Convert Test Data's cases into SailTest Cases
    List<Case> cases = testData.getCases();
    if (cases != null && !cases.isEmpty()) {
      List<SailTestCase> sailTestCases = new ArrayList<>();
      // Switch case information to SailTestCase property
      for (Case legacyCase : testData.getCases()) {
        SailTestCase sailTestCase = cdtFactory.createCdt(SailTestCase.class);
        sailTestCase.setDescription(legacyCase.getDescription());
        sailTestCase.setMuted(legacyCase.getMuted());
        List<Step> steps = legacyCase.getSteps();
        List<SailTestStep> sailTestSteps = new ArrayList<>();
        // A case without steps never gets setSteps called, so its steps stay as the factory
        // created them.
        if (steps != null && !steps.isEmpty()) {
          // Switch steps from case objects into SailTestStep objects
          for (Step step : steps) {
            // One legacy step can yield several SailTest steps, one per update, so the results are
            // appended rather than mapped one to one.
            sailTestSteps.addAll(convertFromLegacy(step));
          }
          sailTestCase.setSteps(sailTestSteps);
        }
        sailTestCases.add(sailTestCase);
      }
      sailTestConfig.setCases(sailTestCases);
    }

    // Set up SailTestConfig properties
    if (testData.getExpected() != null) {
      // Set SailTest Expected Value
      sailTestConfig.setExpectedExpression(
          transformToRetrievedForm(testData.getExpected().getValue()));
    }
    sailTestConfig.setInitialExpression(transformToRetrievedForm(testData.getExpression()));
    sailTestConfig.setSetupExpression(transformToRetrievedForm(testData.getSetupExpression()));
    sailTestConfig.setTeardownExpression(
        transformToRetrievedForm(testData.getTeardownExpression()));
    List<String> initialAssertions = new ArrayList<>();
    // Initial assertions keep their order, and each is turned into retrieved form.
    for (TestAssertions.Assertion initialAssertion : testData.getInitialAssertions()) {
      initialAssertions.add(transformToRetrievedForm(initialAssertion.getValue()));
    }
    sailTestConfig.setInitialAssertions(initialAssertions);
    return sailTestConfig;
  }

  /**
   * Example: a step described "d" with two updates and one assertion becomes two steps, both
   * described "d" and each holding one update, with the assertion on the second step only. A step
   * with no updates becomes exactly one step, holding the reusable expression as a STRING value
   * when one is present and no update otherwise.
   */
  private List<SailTestStep> convertFromLegacy(Step step) {
    List<SailTestStep> sailTestSteps = new ArrayList<>();
    // Convert each legacy update into its own step holding the update as a TypedValue
    for (Update update : step.getUpdate()) {
      SailTestStep sailTestStep = cdtFactory.createCdt(SailTestStep.class);
      sailTestStep.setDescription(step.getDescription());
      SailTestUpdate sailTestUpdate = convertFromLegacy(update);
      // The update is stored in its TypedValue form, which convertToLegacySteps later unwraps.
      sailTestStep.setUpdate(sailTestUpdate.toTypedValue());
      sailTestSteps.add(sailTestStep);
    }

    // Reusable updates are stored as expressions, so we save the expression to the SailTestUpdate
    // as a typedValue
    if (step.getUpdate().isEmpty()) {
      SailTestStep sailTestStep = cdtFactory.createCdt(SailTestStep.class);
      sailTestStep.setDescription(step.getDescription());
      String reusableExpression = step.getReusableExpression();
      if (!Strings.isNullOrEmpty(reusableExpression)) {
        String retrievedReusableExpression = transformToRetrievedForm(reusableExpression);
        TypedValue reusableExpressionTv =
            new TypedValue(AppianTypeLong.STRING, retrievedReusableExpression);
        sailTestStep.setUpdate(reusableExpressionTv);
      }
      sailTestSteps.add(sailTestStep);
    }

    List<String> assertions = convertFromLegacy(step.getAssertions());
    // Add Expected to Last Step of Case
    String expected = convertFromLegacy(step.getExpected());
    if (!Strings.isNullOrEmpty(expected)) {
      assertions.add(expected);
    }

    // At least one step always exists here: the loop adds one per update, and the empty branch
    // adds one when there are no updates.
    SailTestStep lastStep = sailTestSteps.get(sailTestSteps.size() - 1);
    if (!assertions.isEmpty()) {
      // Assertions are turned into retrieved form only here, after the expected assertion has been
      // appended, so that assertion is transformed too.
      List<String> retrievedAssertionExpression =
          assertions.stream()
              .map(this::transformToRetrievedForm)
              .collect(java.util.stream.Collectors.toList());
      lastStep.setAssertions(retrievedAssertionExpression);
    }
    return sailTestSteps;
  }

  /**
   * Example: a value of "=x+1" or "x+1" both give fn!assertEquals(ui,x+1). A null Expected gives
   * null, and no assertion is added.
   */
  private String convertFromLegacy(Expected expected) {
    if (expected == null) {
      return null;
    }

    String expectedString = expected.getValue();

    // Strip a leading = so the expected value can be passed to assertEquals
    if (expectedString.startsWith("=")) {
      expectedString = expectedString.substring(1);
    }
    return "fn!assertEquals(ui," + expectedString + ")";
  }

  private SailTestUpdate convertFromLegacy(Update update) {
    SailTestUpdate sailTestUpdate = cdtFactory.createCdt(SailTestUpdate.class);
    sailTestUpdate.setComponentLabel(update.getLabel());
    sailTestUpdate.setValueExpression(getExpression(update));
    return sailTestUpdate;
  }

  private String getExpression(Update update) {
    String type = update.getType();
    // Example: TEXT with value abc gives the quoted literal "abc". CHECKBOX with "1  2 3" gives
    // {1,2,3}, because each run of whitespace becomes one comma. BUTTON and DYNAMIC_LINK give
    // fn!null(). The dropdown, radio and expression types pass the value through unchanged.
    // ENCRYPTED_TEXT, DROPDOWN_BY_LABEL, FILE_UPLOAD and any other type throw
    // IllegalArgumentException.
    switch (SupportedComponentType.fromValue(type)) {
      case TEXT:
        return "\"" + update.getValue() + "\"";
      case BUTTON:
      case DYNAMIC_LINK:
        return "fn!null()";
      case CHECKBOX:
        return "{" + update.getValue().replaceAll("\\s+", ",") + "}";
      case DROPDOWN:
      case RADIO_BUTTON:
      case EXPRESSION:
      case EXPRESSION_EDITOR:
        return update.getValue();
      case ENCRYPTED_TEXT:
      case DROPDOWN_BY_LABEL:
      case FILE_UPLOAD:
        throw new IllegalArgumentException(type + " is not yet supported");
      default:
        throw new IllegalArgumentException(
            type + " unexpected. Please update SailTestConverter");
    }
  }

  /**
   * Returns a new ArrayList because the step conversion appends the expected assertion to it.
   */
  private List<String> convertFromLegacy(List<TestAssertions.Assertion> assertions) {
    List<String> assertionStrings = new ArrayList<>();
    for (TestAssertions.Assertion assertion : assertions) {
      assertionStrings.add(assertion.getValue());
    }
    return assertionStrings;
  }

  /**
   * Blank setup and teardown are stored as null rather than an empty string. Cases, the initial
   * expression and the expected value are set only when present, while initial assertions are
   * always set, possibly to an empty list.
   */
  private TestData convertToLegacySailTestConfig(SailTestConfig config) {
    TestData legacySailTest = new TestData();

    String setupExpression = transformToCanonicalForm(config.getSetupExpression());
    legacySailTest.setSetupExpression(Strings.emptyToNull(setupExpression));

    String teardownExpression = transformToCanonicalForm(config.getTeardownExpression());
    legacySailTest.setTeardownExpression(Strings.emptyToNull(teardownExpression));

    List<SailTestCase> testCases = config.getCases();
    if (testCases != null && !testCases.isEmpty()) {
      legacySailTest.setCases(convertToLegacyCases(testCases));
    }
    String initialExpression = transformToCanonicalForm(config.getInitialExpression());
    if (!Strings.isNullOrEmpty(initialExpression)) {
      legacySailTest.setExpression(initialExpression);
    }

    String expectedExpression = transformToCanonicalForm(config.getExpectedExpression());
    if (!Strings.isNullOrEmpty(expectedExpression)) {
      // A top-level expected expression is written as an Expected element, and on reading
      // convertFromLegacy puts it back into expectedExpression. A step-level Expected is read back
      // as an assertEquals assertion instead.
      legacySailTest.setExpected(convertToLegacyExpected(expectedExpression));
    }

    List<String> initialAssertions =
        config.getInitialAssertions().stream()
            .map(this::transformToCanonicalForm)
            .collect(Collectors.toList());
    legacySailTest.setInitialAssertions(convertToLegacyAssertions(initialAssertions));

    return legacySailTest;
  }

  private Expected convertToLegacyExpected(String expectedExpression) {
    Expected expected = new Expected();
    expected.setValue(expectedExpression);
    return expected;
  }

  private List<Case> convertToLegacyCases(List<SailTestCase> testCases) {
    List<Case> legacyTestCases = new ArrayList<>();
    // Case indexes are 1-based and follow list order; for example, three cases get 1, 2 and 3.
    int index = 1;
    for (SailTestCase testCase : testCases) {
      Case legacyCase = new Case();
      String description = testCase.getDescription();
      if (!Strings.isNullOrEmpty(description)) {
        legacyCase.setDescription(description);
      }

      List<SailTestStep> testSteps = testCase.getSteps();
      if (testSteps != null && !testSteps.isEmpty()) {
        legacyCase.setSteps(convertToLegacySteps(testSteps));
      }

      legacyCase.setIndex(index++);
      // Only TRUE is written. False and null both leave muted as null, so an unmuted case carries
      // no muted value.
      legacyCase.setMuted((Boolean.TRUE.equals(testCase.isMuted())) ? Boolean.TRUE : null);
      legacyTestCases.add(legacyCase);
    }
    return legacyTestCases;
  }

  private List<Step> convertToLegacySteps(List<SailTestStep> steps) {
    List<Step> legacySteps = new ArrayList<>();
    // Step indexes are 1-based and follow list order. A step with a null update keeps its
    // description and assertions.
    int index = 1;
    for (SailTestStep step : steps) {
      TypedValue updateTv = step.getUpdate();
      Step legacyStep = new Step();
      String description = step.getDescription();
      if (!Strings.isNullOrEmpty(description)) {
        legacyStep.setDescription(description);
      }

      if (updateTv != null) {
        // Nested TypedValue wrappers are peeled off until the value is no longer a TypedValue, so
        // a STRING wrapped in another TypedValue is still read as a reusable expression.
        while (updateTv.getValue() instanceof TypedValue) {
          updateTv = ((TypedValue) updateTv.getValue());
        }

        // A string update is a reusable expression; anything else is a single component update
        if (updateTv.getInstanceType().equals(AppianTypeLong.STRING)) {
          String reusableExpression = transformToCanonicalForm((String) updateTv.getValue());
          if (!Strings.isNullOrEmpty(reusableExpression)) {
            legacyStep.setReusableExpression(reusableExpression);
          }
        } else {
          // Any non-string value is read as an array of update properties; see tvToSailTestUpdate.
          legacyStep.setUpdate(convertToLegacyUpdates(tvToSailTestUpdate(updateTv)));
        }
      }
      List<String> assertions = step.getAssertions();
      if (assertions != null && !assertions.isEmpty()) {
        List<String> storedAssertions =
            assertions.stream()
                .map(this::transformToCanonicalForm)
                .collect(Collectors.toList());
        legacyStep.setAssertions(convertToLegacyAssertions(storedAssertions));
      }
      legacyStep.setIndex(index++);
      legacySteps.add(legacyStep);
    }
    return legacySteps;
  }

  private SailTestUpdate tvToSailTestUpdate(TypedValue updateTv) {
    // Relies on property order, with the component label first and the value expression second.
    // Example: a SailTestUpdate value of {"Name", "fn!null()"} gives the label Name and the
    // expression fn!null().
    Object[] updateProperties;
    Object[] updateValue = (Object[]) updateTv.getValue();
    // Unless updateTv is of the SailTestUpdate type itself, its properties are wrapped in an
    // additional array
    if (updateTv
        .getTypeRef()
        .getId()
        .equals(
            extendedDataTypeProvider
                .getTypeByQualifiedName(SailTestUpdateConstants.QNAME)
                .getId())) {
      updateProperties = updateValue;
    } else {
      updateProperties = (Object[]) updateValue[0];
    }

    SailTestUpdate update = cdtFactory.createCdt(SailTestUpdate.class);
    update.setComponentLabel((String) updateProperties[0]);
    update.setValueExpression((String) updateProperties[1]);
    return update;
  }

  /**
   * Always yields one Update typed EXPRESSION, whatever the original component type. On reading,
   * getExpression therefore passes the stored value back unchanged instead of quoting or reshaping
   * it again.
   */
  private List<Update> convertToLegacyUpdates(SailTestUpdate sailTestUpdate) {
    Update legacyUpdate = new Update();
    String componentLabel = sailTestUpdate.getComponentLabel();
    String valueExpression = sailTestUpdate.getValueExpression();

    legacyUpdate.setLabel(componentLabel);
    legacyUpdate.setValue(valueExpression);
    legacyUpdate.setType(SupportedComponentType.EXPRESSION.getTypeName());

    return Collections.singletonList(legacyUpdate);
  }

  /**
   * Each record gives one Update, in argument order; calling with no arguments gives an empty
   * list.
   */
  public List<Update> toLegacyUpdates(com.torneno.core.data.Record... updates) {
    List<Update> reusableUpdates = new ArrayList<>();
    for (com.torneno.core.data.Record recordUpdate : updates) {
      SailTestUpdate update = toSailTestUpdate(recordUpdate);
      reusableUpdates.addAll(convertToLegacyUpdates(update));
    }
    return reusableUpdates;
  }

  private SailTestUpdate toSailTestUpdate(com.torneno.core.data.Record recordUpdate) {
    SailTestUpdate update = cdtFactory.createCdt(SailTestUpdate.class);
    // Both fields are cast to String, so the records must hold strings or null under these keys.
    update.setComponentLabel((String) recordUpdate.get(COMPONENT_LABEL));
    update.setValueExpression((String) recordUpdate.get(VALUE_EXPRESSION));

    return update;
  }

  private List<TestAssertions.Assertion> convertToLegacyAssertions(List<String> assertions) {
    List<TestAssertions.Assertion> legacyAssertions = new ArrayList<>();
    for (String assertion : assertions) {
      TestAssertions.Assertion legacyAssertion = new TestAssertions.Assertion();
      legacyAssertion.setValue(assertion);
      legacyAssertions.add(legacyAssertion);
    }

    return legacyAssertions;
  }

  private String transformToCanonicalForm(String expression) {
    // Null passes straight through, so toCanonicalForm is never called with null.
    return expression != null ? toCanonicalForm(expression) : null;
  }

  private String transformToRetrievedForm(String expression) {
    return expressionTransformer.toRetrievedForm(expression, TypeTransformation.EVO_ONLY);
  }

  private String toCanonicalForm(String expression) {
    Lex transformedLex = expressionTransformer.toStoredLexForm(expression);
    // When the transformer produces no lexed form, the expression is kept exactly as written.
    if (transformedLex == null) {
      return expression;
    }
    // The rewritten tokens are joined back into text through TokenCollection's toString.
    return tokenListUuidsToCanonicalName(transformedLex.getTokens()).toString();
  }

  /**
   * Replaces each hash token followed by a rule UUID with the rule's domain-qualified name.
   */
  private TokenCollection tokenListUuidsToCanonicalName(TokenCollection tokenCollection) {
    // Example: a HASH token followed by a UUID naming a rule with domain D and original name N is
    // replaced by one token reading D!N, and the HASH token itself is not copied. A HASH that ends
    // the list, or whose next token names no rule, is copied unchanged, as is every other token.
    TokenCollection displayNameTokens = new TokenCollection();

    // Set after a substitution so that the next iteration skips the UUID token that has already
    // been merged.
    boolean processedUuid = false;
    for (int i = 0; i < tokenCollection.size(); i++) {
      if (processedUuid) {
        processedUuid = false;
        continue;
      }

      TokenText currentToken = tokenCollection.get(i);
      int nextIndex = i + 1;

      if (currentToken != null
          && Lex.Token.HASH.equals(currentToken.getToken())
          && nextIndex < tokenCollection.size()) {
        TokenText nextToken = tokenCollection.get(nextIndex);
        Object tokenObject = nextToken != null ? nextToken.getToken() : null;
        // Looks the rule up in the evaluation environment's rule repository, using the next
        // token's text as the UUID.
        Rule rule =
            tokenObject != null
                ? EvaluationEnvironment.getRuleRepository().getRuleByUuid(tokenObject.toString())
                : null;
        if (rule != null) {
          String ruleText = rule.getDomain() + "!" + rule.getOriginalName();
          displayNameTokens.add(
              nextToken.substitute(
                  ruleText, currentToken.toString(), ruleText, nextToken.toString()));
          processedUuid = true;
          continue;
        }
      }
      displayNameTokens.add(currentToken);
    }

    return displayNameTokens;
  }

  /**
   * A custom content handler which wraps text containing XML special characters or line breaks
   * within CDATA nodes while leaving other text as is.
   */
  private static class CDataContentHandler extends SAXHandler {
    /**
     * Any <, >, &, carriage return or line feed sends the text into CDATA.
     */
    private static final Pattern XML_CHARS = Pattern.compile("[<>&\r\n]");

    /**
     * The choice is made per call, so each chunk of text the marshaller delivers is checked on its
     * own.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
      boolean useCData = XML_CHARS.matcher(new String(ch, start, length)).find();
      if (useCData) {
        super.startCDATA();
        super.characters(ch, start, length);
        super.endCDATA();
      } else {
        super.characters(ch, start, length);
      }
    }
  }
}

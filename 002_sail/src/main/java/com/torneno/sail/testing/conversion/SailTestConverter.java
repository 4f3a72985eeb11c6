package com.torneno.sail.testing.conversion;

import com.torneno.core.data.Record;
import com.torneno.sail.testing.structure.Case;
import com.torneno.sail.testing.structure.Expected;
import com.torneno.sail.testing.structure.Step;
import com.torneno.sail.testing.structure.SupportedComponentType;
import com.torneno.sail.testing.structure.TestAssertions.Assertion;
import com.torneno.sail.testing.structure.TestData;
import com.torneno.sail.testing.structure.Update;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.DataType;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.SailTestCase;
import com.torneno.type.cdt.SailTestConfig;
import com.torneno.type.cdt.SailTestStep;
import com.torneno.type.cdt.SailTestUpdate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.tools.ant.filters.StringInputStream;
import org.jdom.input.SAXHandler;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;

/**
 * Converts between SailTestConfig and the legacy TestData model and its XML form, in both
 * directions.
 */
public class SailTestConverter {
  private static final String VALUE_EXPRESSION = "valueExpression";
  private static final String COMPONENT_LABEL = "componentLabel";

  private final ExtendedDataTypeProvider extendedDataTypeProvider;
  /**
   * Resolved once here; tvToSailTestUpdate uses its id to tell a bare SailTestUpdate value from
   * one wrapped in an outer array.
   */
  private final DataType SailTestUpdateDataType;

  public SailTestConverter(ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.extendedDataTypeProvider = extendedDataTypeProvider;
    SailTestUpdateDataType = extendedDataTypeProvider.getTypeByQualifiedName(SailTestUpdate.QNAME);
  }

  public void streamXML(SailTestConfig config, OutputStream output) throws JAXBException, IOException {
    TestData testData = convertToLegacy_SailTestConfig(config);
    JAXBContext context = JAXBContext.newInstance(TestData.class);
    Marshaller jaxbMarshaller = context.createMarshaller();

    // Use a SAXHandler to wrap text in CDATA whenever it contains markup characters or line breaks.
    CDataContentHandler cDataContentHandler = new CDataContentHandler();
    // Marshalling into a JDOM SAX handler builds a Document, which XMLOutputter then pretty-prints
    // to the stream.
    jaxbMarshaller.marshal(testData, cDataContentHandler);
    new XMLOutputter(Format.getPrettyFormat()).output(cDataContentHandler.getDocument(), output);
  }

  public String toXml(SailTestConfig sailTestConfig) throws JAXBException, IOException {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    streamXML(sailTestConfig, stream);
    // Trimming drops whitespace around the document, such as a trailing line break from pretty
    // printing.
    return stream.toString("UTF-8").trim();
  }

  public SailTestConfig fromXml(String string) throws JAXBException, IOException {
    return fromXml(new StringInputStream(string, "UTF-8"));
  }

  private SailTestConfig fromXml(InputStream input) throws JAXBException, IOException {
    JAXBContext context = JAXBContext.newInstance(TestData.class);
    Unmarshaller jaxbUnmarshaller = context.createUnmarshaller();
    TestData testData = (TestData) jaxbUnmarshaller.unmarshal(input);
    return convertFromLegacy(testData);
  }

  public SailTestConfig convertFromLegacy(TestData testData) {
    SailTestConfig sailTestConfig = new SailTestConfig(extendedDataTypeProvider);
    List<Case> cases = testData.getCases();
    // With null or no cases, setCases is never called on the new config.
    if (cases != null && !cases.isEmpty()) {
      List<SailTestCase> sailTestCases = Lists.newArrayList();
      for (Case legacyCase : testData.getCases()) {
        SailTestCase sailTestCase = new SailTestCase(extendedDataTypeProvider);
        sailTestCase.setDescription(legacyCase.getDescription());
        List<Step> steps = legacyCase.getSteps();
        List<SailTestStep> sailTestSteps = Lists.newArrayList();
        // A case with null or no steps keeps its description but never gets setSteps called.
        if (steps != null && !steps.isEmpty()) {
          for (Step step : steps) {
            sailTestSteps.addAll(convertFromLegacy(step));
          }
          sailTestCase.setSteps(sailTestSteps);
        }
        sailTestCases.add(sailTestCase);
      }
      sailTestConfig.setCases(sailTestCases);
    }
    if(testData.getExpected() != null) {
      sailTestConfig.setExpectedExpression(testData.getExpected().getValue());
    }
    sailTestConfig.setInitialExpression(testData.getExpression());
    sailTestConfig.setSetupExpression(testData.getSetupExpression());
    return sailTestConfig;
  }

  /*
   * Each update of a legacy Step becomes its own SailTestStep. A step without updates becomes a single SailTestStep
   * holding the reusable expression, if any. The step's assertions are attached to the last SailTestStep.
   */
  private List<SailTestStep> convertFromLegacy(Step step) {
    // Assumes getUpdate() is non-null; each update becomes its own SailTestStep carrying the
    // step's description.
    List<SailTestStep> sailTestSteps = Lists.newArrayListWithCapacity(step.getUpdate().size());
    for (Update update : step.getUpdate()) {
      SailTestStep sailTestStep = new SailTestStep(extendedDataTypeProvider);
      sailTestStep.setDescription(step.getDescription());
      SailTestUpdate sailTestUpdate = convertFromLegacy(update);
      sailTestStep.setUpdate(sailTestUpdate.toTypedValue());

      sailTestSteps.add(sailTestStep);
    }

    // This branch guarantees at least one SailTestStep per legacy step, which lets lastStep below
    // index size() - 1.
    if (step.getUpdate().isEmpty()) {
      SailTestStep sailTestStep = new SailTestStep(extendedDataTypeProvider);
      sailTestStep.setDescription(step.getDescription());
      String reusableExpression = step.getReusableExpression();

      if (!Strings.isNullOrEmpty(reusableExpression)) {
        TypedValue reusableExpressionTv = new TypedValue(AppianTypeLong.STRING, reusableExpression);
        sailTestStep.setUpdate(reusableExpressionTv);
      }

      sailTestSteps.add(sailTestStep);
    }

    List<String> assertions = convertFromLegacy(step.getAssertions());
    String expected = convertFromLegacy(step.getExpected());

    // only add if there actually is an expected - it can be a null value here
    if (!Strings.isNullOrEmpty(expected)) {
      // A converted expected is appended after the legacy assertions, so it is checked last.
      assertions.add(expected);
    }

    SailTestStep lastStep = sailTestSteps.get(sailTestSteps.size() - 1);
    if (!assertions.isEmpty()) {
      lastStep.setAssertions(assertions);
    }

    return sailTestSteps;
  }

  /**
   * Convert the old model of expected to the new assertion format.
   * 
   * @param expected
   *          the old expected value used in steps.
   * @return a string representation of the new assertion statement equivalent to this expected statement.
   */
  private String convertFromLegacy(Expected expected) {
    if (expected == null) {
      return null;
    }
    String expectedString = expected.getValue();

    // strip a leading "="
    if (expectedString.startsWith("=")) {
      expectedString = expectedString.substring(1);
    }

    // "=5" becomes "fn!assertEquals(ui,5)"; a value without a leading "=" is used as is.
    return "fn!assertEquals(ui," + expectedString + ")";
  }

  private SailTestUpdate convertFromLegacy(Update update) {
    SailTestUpdate sailTestUpdate = new SailTestUpdate(extendedDataTypeProvider);
    String valueExpression;
    switch (SupportedComponentType.fromValue(update.getType())) {
    case BUTTON:
    case DYNAMIC_LINK:
      // Buttons and links carry no value, so the update submits null.
      valueExpression = "fn!null()";
      break;
    case CHECKBOX:
      // Whitespace-separated values become a list literal: "1 2  3" becomes "{1,2,3}".
      valueExpression = "{" + update.getValue().replaceAll("\\s+", ",") + "}";
      break;
    case DROPDOWN:
    case RADIO_BUTTON:
      valueExpression = update.getValue();
      break;
    case ENCRYPTED_TEXT:
    case DROPDOWN_BY_LABEL:
    case FILE_UPLOAD:
      // These types throw instead of producing an update, which aborts conversion of the whole
      // config.
      throw new IllegalArgumentException(update.getType() + " is not yet supported");
    case EXPRESSION:
    case EXPRESSION_EDITOR:
      valueExpression = update.getValue();
      break;
    case TEXT:
      // Text becomes a string literal: abc becomes "abc".
      valueExpression = "\"" + update.getValue() + "\"";
      break;
    default:
      throw new IllegalArgumentException(update.getType() + " unexpected. Please update SailTestConverter");
    }
    sailTestUpdate.setComponentLabel(update.getLabel());
    sailTestUpdate.setValueExpression(valueExpression);
    return sailTestUpdate;
  }

  /**
   * Legacy assertions are stored as a list of {@link Assertion} each of which wraps a string. To support them in the
   * new model, just extract the string and store that instead.
   * 
   * @param assertions
   *          the legacy assertions to convert
   * @return a list of strings holding the same data as the input list.
   */
  List<String> convertFromLegacy(List<Assertion> assertions) {
    List<String> assertionStrings = Lists.newArrayList();
    for (Assertion assertion : assertions) {
      assertionStrings.add(assertion.getValue());
    }
    return assertionStrings;
  }

  /*************************
   * LEGACY CONVERSION *
   *************************/

  private TestData convertToLegacy_SailTestConfig(SailTestConfig config) {
    TestData legacySailTest = new TestData();
    // Strings that are empty should be set to null
    legacySailTest.setSetupExpression(Strings.emptyToNull(config.getSetupExpression()));
    List<SailTestCase> testCases = config.getCases();
    if (testCases != null && !testCases.isEmpty()) {
      legacySailTest.setCases(convertToLegacy_Cases(testCases));
    }
    String expression = config.getInitialExpression();
    if (!Strings.isNullOrEmpty(expression)) {
      legacySailTest.setExpression(expression);
    }
    String expectedString = config.getExpectedExpression();
    if (!Strings.isNullOrEmpty(expectedString)) {
      legacySailTest.setExpected(convertToLegacy_Expected(expectedString));
    }

    return legacySailTest;
  }

  private Expected convertToLegacy_Expected(String expectedExpression) {
    Expected expected = new Expected();
    expected.setValue(expectedExpression);
    return expected;
  }

  private List<Case> convertToLegacy_Cases(List<SailTestCase> testCases) {
    List<Case> legacyTestCases = new ArrayList<>();
    // Case indexes start at 1 and follow list order.
    int index = 1;
    for (SailTestCase testCase : testCases) {
      Case legacyCase = new Case();
      String description = testCase.getDescription();
      if (!Strings.isNullOrEmpty(description)) {
        legacyCase.setDescription(description);
      }
      List<SailTestStep> testSteps = testCase.getSteps();
      if (testSteps != null && !testSteps.isEmpty()) {
        List<Step> steps = convertToLegacy_Steps(testSteps);
        legacyCase.setSteps(steps);
      }
      legacyCase.setIndex(index++);
      legacyTestCases.add(legacyCase);
    }
    return legacyTestCases;
  }

  private List<Step> convertToLegacy_Steps(List<SailTestStep> steps) {
    List<Step> legacySteps = new ArrayList<>();
    int index = 1;
    for (SailTestStep step : steps) {
      TypedValue updateTv = step.getUpdate(); // can be available in the step as sailTestUpdate or reusableExpression
      Step legacyStep = new Step();
      String description = step.getDescription();
      if (!Strings.isNullOrEmpty(description)) {
        legacyStep.setDescription(description);
      }

      if (updateTv != null) {
        // An update can be nested in several TypedValue layers; unwrap until the value is no
        // longer a TypedValue.
        while (updateTv.getValue() instanceof TypedValue) {
          updateTv = (TypedValue) updateTv.getValue();
        }

        // A STRING update holds a reusable expression, the same shape convertFromLegacy(Step)
        // produces for a step without updates.
        if (updateTv.getInstanceType().equals(AppianTypeLong.STRING)) {
          String reusableExpression = (String) updateTv.getValue();
          if (!Strings.isNullOrEmpty(reusableExpression)) {
            legacyStep.setReusableExpression(reusableExpression);
          }
        } else {
          // Every other update is read as a label and value expression pair.
          legacyStep.setUpdate(convertToLegacy_Updates(tvToSailTestUpdate(updateTv)));
        }

        List<String> assertions = step.getAssertions();
        if (assertions != null && !assertions.isEmpty()) {
          legacyStep.setAssertions(convertToLegacy_Assertions(assertions));
        }
        // Only steps that have an update are written, so a step with a null update is dropped
        // along with its description and assertions, and indexes stay consecutive over the written
        // ones.
        legacyStep.setIndex(index++);
        legacySteps.add(legacyStep);
      }
    }
    return legacySteps;
  }

  private SailTestUpdate tvToSailTestUpdate(TypedValue updateTv) {
    Object[] updateValue = (Object[]) updateTv.getValue();
    Object[] updateProperties;
    // A SailTestUpdate value is its own field array; any other type holds that array as its first
    // element. In both, slot 0 is the label and slot 1 the value expression.
    if (updateTv.getTypeRef().getId().equals(SailTestUpdateDataType.getId())) {
      updateProperties = updateValue;
    } else {
      updateProperties = (Object[]) updateValue[0];
    }
    SailTestUpdate update = new SailTestUpdate(extendedDataTypeProvider);
    update.setComponentLabel((String) updateProperties[0]);
    update.setValueExpression((String) updateProperties[1]);
    return update;
  }

  private List<Update> convertToLegacy_Updates(SailTestUpdate sailTestUpdate) {
    Update legacyUpdate = new Update();
    String componentLabel = sailTestUpdate.getComponentLabel();
    String valueExpression = sailTestUpdate.getValueExpression();

    legacyUpdate.setLabel(componentLabel);
    legacyUpdate.setValue(valueExpression);
    // Always written as EXPRESSION, which reads back with the value unchanged. A TEXT update read
    // as "\"abc\"" is written back as an EXPRESSION with that quoted value, not as TEXT.
    legacyUpdate.setType(SupportedComponentType.EXPRESSION.getTypeName());

    return Collections.singletonList(legacyUpdate);
  }

  /**
   * Converts an array of SAIL test update records into a list of {@link Update}.
   * 
   * @param updates
   *          the records to convert
   * @return a list of {@link Update} that are equivalent to the input Records.
   */
  public List<Update> toLegacyUpdates(Record... updates) {

    List<Update> reusableUpdates = Lists.newArrayList();

    for (Record recordUpdate : updates) {
      SailTestUpdate update = toSailTestUpdate(recordUpdate);
      reusableUpdates.addAll(convertToLegacy_Updates(update));
    }

    return reusableUpdates;
  }

  private SailTestUpdate toSailTestUpdate(Record recordUpdate) {
    SailTestUpdate update = new SailTestUpdate(extendedDataTypeProvider);
    // Field names must match the SailTestUpdate record fields; a missing field yields whatever
    // Record.get returns for it.
    update.setComponentLabel((String) recordUpdate.get(COMPONENT_LABEL));
    update.setValueExpression((String) recordUpdate.get(VALUE_EXPRESSION));
    return update;
  }

  /**
   * Legacy assertions are stored as a list of strings and wrapped up in an {@link Assertion} object. The only thing the
   * {@link Assertion} wrapper holds is the string. In the new object, then the only thing we store is the list of
   * strings. This conversion takes the stored strings and wraps them up in an {@link Assertion} for compatibility with
   * the legacy test cases.
   * 
   * @param assertions
   *          the list of strings to wrap in {@link Assertion} object.
   * @return a list of {@link Assertion} objects.
   */
  private List<Assertion> convertToLegacy_Assertions(List<String> assertions) {
    List<Assertion> legacyAssertions = new ArrayList<>();
    for (String assertion : assertions) {
      Assertion legacyAssertion = new Assertion();
      legacyAssertion.setValue(assertion);
      legacyAssertions.add(legacyAssertion);
    }
    return legacyAssertions;
  }

  private static class CDataContentHandler extends SAXHandler {
    private static final Pattern XML_CHARS = Pattern.compile("[<>&\r\n]");

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {
      boolean useCData = false;
      // The loop stops at the first match, so this is one find(): any <, >, &, CR or LF makes the
      // chunk CDATA.
      for (Matcher m = XML_CHARS.matcher(new String(ch, start, length)); m.find();) {
        useCData = true;
        break;
      }
      if (useCData) {
        // SAX may deliver one text node in several chunks, and each chunk is judged on its own.
        super.startCDATA();
        super.characters(ch, start, length);
        super.endCDATA();
      } else {
        super.characters(ch, start, length);
      }
    }
  }
}
